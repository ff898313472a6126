package app.feed

import android.graphics.PointF

/**
 * Image metadata behind a sealed type, so callers ask for a size-fitted URL rather than choosing
 * one themselves.
 */
sealed class ImageInfo {
    /**
     * Returns an image URL for the desired size.
     *
     * @param width the desired width
     * @param height the desired height
     */
    abstract fun getUrlForSize(width: Int, height: Int): String?

    /**
     * Returns the URL of the image.
     */
    abstract val url: String?

    abstract val width: Int

    abstract val height: Int

    abstract val sizes: IntArray

    abstract val focalPoint: PointF?

    abstract val isAnimated: Boolean
}
