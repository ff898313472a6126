/*
 * Adapts a ValidImage to ImageInfo by copying its fields once at construction. getUrlForSize
 * passes the requested size to the image along with the display's x and y dpi from DimensionUtils.
 */
package app.feed

import android.graphics.PointF
import app.util.DimensionUtils
import com.flipboard.data.models.ValidImage

class ValidImageInfo(private val image: ValidImage) : ImageInfo() {
    override val url: String? = image.url
    override val width: Int = image.width
    override val height: Int = image.height
    override val sizes: IntArray = image.dominantColors
    override val focalPoint: PointF? = image.focalPoint
    override val isAnimated: Boolean = image.isAnimated

    override fun getUrlForSize(width: Int, height: Int): String? {
        return image.urlForSize(width, height, DimensionUtils.displayMetrics.xdpi,
            DimensionUtils.displayMetrics.ydpi)
    }

}
