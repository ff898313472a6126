/*
 * Wraps platform URL, MIME and compression helpers so that null inputs give empty strings or null
 * instead of failing.
 */
package app.util

import android.net.Uri
import android.text.Html
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.zip.DeflaterOutputStream

/** URL and text helpers: form encoding, hosts, file types, deflate and HTML stripping. */
object UrlDecoder {
    /**
     * Form encoding in UTF-8, so a space becomes "+".
     */
    @JvmStatic
    fun encode(value: String?): String = URLEncoder.encode(value ?: "", "UTF-8")

    @JvmStatic
    fun decode(value: String?): String = try {
        // Malformed input comes back unchanged; for example, "100%" has an unfinished escape and
        // is returned as "100%".
        URLDecoder.decode(value ?: "", "UTF-8")
    } catch (e: IllegalArgumentException) {
        value ?: ""
    }

    /** Deflates [data] (zlib format, as the `Content-Encoding: deflate` header means). */
    @JvmStatic
    fun deflate(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing the stream through use finishes the deflate data before the bytes are read.
        DeflaterOutputStream(out).use { it.write(data) }
        return out.toByteArray()
    }

    /** The plain text of an HTML fragment. */
    @JvmStatic
    fun stripHTML(html: String): String = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()

    @JvmStatic
    fun getHost(url: String?): String? = url?.let { Uri.parse(it).host }

    /** The host as shown to a person: without a leading "www.". */
    @JvmStatic
    fun getDisplayHost(url: String?): String? = getHost(url)?.removePrefix("www.")

    /** The file extension for [mimeType], else the one at the end of [url]'s path. */
    @JvmStatic
    fun getExtension(mimeType: String?, url: String?): String? {
        // A MIME type the platform can't map falls through to the URL.
        mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }?.let { return it }
        val path = url?.let { Uri.parse(it).path } ?: return null
        val dot = path.lastIndexOf('.')
        // The dot must come after the last slash, so "/img/Photo.JPG" gives "jpg" while
        // "/v1.2/page" gives null.
        return if (dot >= 0 && dot > path.lastIndexOf('/')) path.substring(dot + 1).lowercase() else null
    }

    @JvmStatic
    fun getMimeType(file: File): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
}
