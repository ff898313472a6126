package app.feed

import android.graphics.PointF
import flipboard.model.Image

class ImageDisplayData(private val image: Image) : ImageInfo() {

    private val largestUrl = image.largestAvailableUrl

    private val originalWidth = image.original_width

    private val originalHeight = image.original_height

    private val dominantColors = image.dominantColors

    private val focus = image.focus

    private val isStill = image.isStill

    override fun getUrl() = largestUrl

    override fun getWidth() = originalWidth

    override fun getHeight() = originalHeight

    /**
     * Returns the image's dominant colors, not sizes.
     */
    override fun getSizes(): IntArray = dominantColors

    override fun getUrlForSize(width: Int, height: Int): String =
            image.getBestFitUrl(width, height)

    override fun getFocalPoint(): PointF = focus

    /**
     * Returns the image's still flag as is.
     */
    override fun isAnimated() = isStill
}
