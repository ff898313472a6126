/*
 * Adapts an Image to ImageInfo by copying its largest URL, original size, dominant colors, focus
 * point and still flag into fields at construction, so those getters never see later changes to
 * the image. Only getUrlForSize asks the image again on each call.
 */
package app.feed

import android.graphics.PointF
import flipboard.model.Image

class ImageDisplayData(private val image: Image) : ImageInfo() {

    private val largestUrl = image.largestAvailableUrl

    private val originalWidth = image.original_width

    private val originalHeight = image.original_height

    private val dominantColors = image.dominantColors

    private val focus = image.toValidImage()?.focus

    /**
     * An image that toValidImage cannot convert counts as still, so isAnimated is false for it.
     */
    private val isStill = image.toValidImage()?.isStill ?: true

    override val url: String? get() = largestUrl

    override val width: Int get() = originalWidth

    override val height: Int get() = originalHeight

    override val sizes: IntArray get() = dominantColors

    override fun getUrlForSize(width: Int, height: Int): String? =
            image.getBestFitUrl(width, height)

    override val focalPoint: PointF? get() = focus

    /**
     * An image is animated when it is not still.
     */
    override val isAnimated: Boolean get() = !isStill
}
