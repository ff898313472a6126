/*
 * Wraps the server's image record and reads its behaviour from the comma-separated hint string.
 * Every hint-based property splits original_hints again on each call, so a change to that field
 * takes effect at once. The URL getters fall back from the largest size down to the original.
 * toValidImage packs the URLs, size, colours, crop flags and a focus point into the ValidImage
 * model, which getBestFitUrl uses to match a size.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import com.flipboard.data.models.ValidImage

/**
 * An image as the server sends it: up to four sized URLs plus the original size and hints
 * ("nocrop", "graphic", "tiny", "still", "domcolor c1 c2…", "focus x y").
 */
class Image @JvmOverloads constructor(
    var originalURL: String? = null,
    var smallURL: String? = null,
    var mediumURL: String? = null,
    var largeURL: String? = null,
    var xlargeURL: String? = null,
    var original_hints: String? = null,
) {
    var original_width: Int = 0
    var original_height: Int = 0
    var attribution: String? = null
    var canSaveImage: Boolean = true

    /** The image already loaded in memory (a native ad's), drawn instead of fetching a URL. */
    @Transient
    var drawable: android.graphics.drawable.Drawable? = null

    /**
     * Splits on commas and trims each part, so "nocrop, focus 120 80" gives ["nocrop", "focus 120
     * 80"]; null hints give an empty list.
     */
    private val hints: List<String>
        get() = original_hints?.split(',')?.map { it.trim() } ?: emptyList()

    /** The largest URL there is, else the original one. */
    val largestAvailableUrl: String?
        get() = xlargeURL ?: largeURL ?: mediumURL ?: smallURL ?: originalURL

    /** The image's URL, for callers that want just one. */
    val image: String?
        get() = largestAvailableUrl

    /**
     * Takes the first domcolor hint, drops the keyword and parses each space-separated token as a
     * hex colour with '#' put in front. Tokens that fail to parse are skipped, so "domcolor 112233
     * zz" yields one colour.
     */
    val dominantColors: IntArray
        get() = hints.firstOrNull { it.startsWith("domcolor") }
            ?.split(' ')?.drop(1)?.mapNotNull { runCatching { Color.parseColor("#$it") }.getOrNull() }
            ?.toIntArray() ?: IntArray(0)

    /** The first dominant colour, if the hints give one. */
    val backgroundColorHint: Int?
        get() = dominantColors.firstOrNull()

    fun isValid(): Boolean = hasValidUrl()

    fun hasValidUrl(): Boolean = !largestAvailableUrl.isNullOrBlank()

    fun noCrop(): Boolean = hints.contains("nocrop")

    fun isGraphic(): Boolean = hints.contains("graphic") || hints.contains("tiny")

    fun canShowFullBleed(): Boolean = !noCrop() && !isGraphic()

    fun canShowOnCover(): Boolean = isValid() && canShowFullBleed()

    /**
     * Returns 0 when either dimension is unknown; 1200 x 800 gives 1.5.
     */
    fun aspectRatio(): Float =
        if (original_width > 0 && original_height > 0) original_width.toFloat() / original_height else 0f

    /** The smallest URL at least width x height, else the largest one. */
    fun getBestFitUrl(width: Int, height: Int): String? =
        toValidImage()?.findUrl(width, height, 210f, 210f) ?: largestAvailableUrl

    fun toValidImage(): ValidImage? {
        // The focus point needs two integer coordinates and a known original size. For example,
        // "focus 120 80" on a 240 x 160 image becomes the fractional point (0.5, 0.5); anything
        // else gives null.
        val focus = hints.firstOrNull { it.startsWith("focus") }?.split(' ')?.drop(1)?.take(2)
            ?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 && original_width > 0 && original_height > 0 }
            ?.let { PointF(it[0].toFloat() / original_width, it[1].toFloat() / original_height) }
        return ValidImage.create(
            originalURL,
            smallURL,
            mediumURL,
            largeURL,
            xlargeURL,
            original_width,
            original_height,
            attribution,
            canSaveImage,
            dominantColors,
            canShowFullBleed(),
            hints.contains("still"),
            focus,
            noCrop(),
        )
    }
}
