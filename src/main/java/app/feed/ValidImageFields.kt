/*
 * Exposes a ValidImage's fields under other names: each getter reads one field, except isAnimated,
 * which negates isStill, and urlForSize, which delegates to findUrl.
 */
package app.feed

import android.graphics.PointF
import com.flipboard.data.models.ValidImage

// The names ValidImageInfo reads a ValidImage's fields under.

/** The largest sized url. */
val ValidImage.url: String?
    get() = largestUrl

val ValidImage.width: Int
    get() = originalWidth

val ValidImage.height: Int
    get() = originalHeight

val ValidImage.focalPoint: PointF?
    get() = focus

val ValidImage.isAnimated: Boolean
    get() = !isStill

fun ValidImage.urlForSize(width: Int, height: Int, widthDpi: Float, heightDpi: Float): String? =
    findUrl(width, height, widthDpi, heightDpi)
