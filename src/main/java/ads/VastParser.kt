/*
 * Turns a VAST XML string into a Vast model in one streaming pass, then answers the player's
 * questions from it: which media file to play, which progress and click trackers to fire, and
 * where a click leads. Every getter reads the first creative that has a Linear, so a null or
 * unreadable document makes each getter return null.
 */
package ads

import android.util.Xml
import flipboard.model.Tracking
import flipboard.model.Vast
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/** Reads the VAST XML of video ads and picks what the players and trackers take from it. */
object VastParser {

    /** The document, or null when there is none or it isn't VAST. */
    @JvmStatic
    fun parse(xml: String?): Vast? {
        if (xml.isNullOrBlank()) return null
        // Any failure of the pull parser, such as malformed XML, ends in null rather than a partly
        // read document.
        return try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            read(parser)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Walks start tags only and keeps no element stack: each element is applied to the latest
     * VAST, Ad or Linear seen so far, and tags before a VAST tag change nothing in the result.
     */
    private fun read(parser: XmlPullParser): Vast? {
        var vast: Vast? = null
        var linear: Vast.Linear? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Only the first Ad is created; every Linear after it, wherever it sits, adds a
                // new creative to that ad, and Duration, MediaFile, Tracking and click elements go
                // to the most recent Linear.
                when (parser.name) {
                    "VAST" -> vast = Vast()
                    "Ad" -> if (vast != null && vast.ad == null) vast.ad = Vast.VastAd()
                    "Impression" -> vast?.ad?.impression?.add(parser.nextText().trim())
                    "Linear" -> linear = Vast.Linear().also { l -> vast?.ad?.creatives?.add(Vast.Creative().apply { this.linear = l }) }
                    "Duration" -> linear?.duration = parser.nextText().trim()
                    "MediaFile" -> linear?.let { l ->
                        val type = parser.getAttributeValue(null, "type")
                        // Attributes are read before nextText, which moves the parser past the
                        // start tag; a missing or non-numeric value becomes 0.
                        val width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
                        val height = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
                        val bitrate = parser.getAttributeValue(null, "bitrate")?.toIntOrNull() ?: 0
                        l.mediaFiles.add(Vast.MediaFile(parser.nextText().trim(), type, width, height, bitrate))
                    }
                    "Tracking" -> linear?.let { l ->
                        val name = parser.getAttributeValue(null, "event")
                        l.trackingEvents.add(tracking(name, parser.nextText().trim()))
                    }
                    "ClickThrough" -> linear?.clickThrough = parser.nextText().trim()
                    "ClickTracking" -> linear?.clickTracking?.add(parser.nextText().trim())
                }
            }
            event = parser.next()
        }
        return vast
    }

    /**
     * Each Tracking element becomes its own Tracking holding its one URL in the field named by its
     * event; an unlisted or absent event name leaves every field unset.
     */
    private fun tracking(event: String?, url: String) = Tracking().apply {
        val urls = listOf(url)
        when (event) {
            "start" -> start = urls
            "firstQuartile" -> firstQuartile = urls
            "midpoint" -> midpoint = urls
            "thirdQuartile" -> thirdQuartile = urls
            "complete" -> complete = urls
            "pause" -> pause = urls
            "fullscreen" -> fullscreen = urls
        }
    }

    /**
     * First creative with a linear part, or null; all the getters below read only this one.
     */
    private fun linearOf(vast: Vast?): Vast.Linear? = vast?.ad?.creatives?.firstOrNull { it.linear != null }?.linear

    /** The MP4 file of the highest bitrate, else the first file there is. */
    @JvmStatic
    fun selectMediaFile(mediaFiles: List<Vast.MediaFile>?): Vast.MediaFile? =
        mediaFiles?.filter { it.type == "video/mp4" }?.maxByOrNull { it.bitrate } ?: mediaFiles?.firstOrNull()

    /**
     * For example, MP4 files at 500 and 1200 and a WebM at 2000 give the 1200 MP4; a list with no
     * MP4 gives its first file.
     */
    @JvmStatic
    fun mediaFileOf(vast: Vast?): Vast.MediaFile? = selectMediaFile(linearOf(vast)?.mediaFiles)

    @JvmStatic
    fun getTrackingEvents(vast: Vast?): List<Tracking>? = linearOf(vast)?.trackingEvents

    @JvmStatic
    fun getClickTrackingUrls(vast: Vast?): List<String>? = linearOf(vast)?.clickTracking

    @JvmStatic
    fun getClickThroughUrl(vast: Vast?): String? = linearOf(vast)?.clickThrough
}

/** The VAST document of an ad item's XML. */
fun String?.parseVast(): Vast? = VastParser.parse(this)
