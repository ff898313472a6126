/*
 * A Picasso transformation that resizes a bitmap to the view's aspect ratio and crops the longer
 * side so that the focus point stays in view. It first picks a target size, then a draw rectangle
 * that overflows the target on one axis. It offsets that rectangle to keep the focus, given as
 * fractions of width and height, visible, draws into a new bitmap and recycles the source.
 */
package app.feed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF

import com.squareup.picasso.Transformation

import kotlin.math.max

class FocusCropTransform(private val viewWidth: Int, private val viewHeight: Int, private val focus: PointF) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        if (viewWidth == 0 || viewHeight == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }

        // Otherwise the target is the largest box with the view's shape that fits in the source:
        // with a 200x100 view and a 100x100 source, maxScale is 2 and the target is 100x50.
        val (scaledWidth, scaledHeight) = if (source.width > viewWidth && source.height > viewHeight) {
            viewWidth to viewHeight
        } else {
            val maxScale = max(viewWidth.toFloat() / source.width, viewHeight.toFloat() / source.height)

            (viewWidth / maxScale).toInt() to (viewHeight / maxScale).toInt()
        }

        val widthScale = scaledWidth.toFloat() / source.width
        val heightScale = scaledHeight.toFloat() / source.height

        // A tiny dimension can round to zero: with a 1000x10 view and a 50x50 source, maxScale is
        // 20, so the target is 50x0.
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            recordException(IllegalStateException("Bad size in focused cropping"), "Key: ${key()}, scaled size: ${scaledWidth}x$scaledHeight. Source size: ${source.width}x${source.height}")
        }

        // Equal scales mean the shapes already match, so the source is returned without resizing,
        // even when it is larger than the view.
        if (widthScale == heightScale || scaledWidth <= 0 || scaledHeight <= 0) {
            return source
        }

        val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, source.config
                ?: Bitmap.Config.RGB_565)

        val scaledRatio = max(widthScale, heightScale)

        var drawWidth = scaledWidth.toFloat()
        var drawHeight = scaledHeight.toFloat()
        var left = 0f
        var top = 0f

        if (widthScale < heightScale) {
            // scale on height
            drawWidth = scaledRatio * source.width
            // When the source is too wide, it is drawn at full target height and shifted left to
            // keep focus.x in view.
            left = cropOffsetX(scaledWidth, drawWidth, focus.x * drawWidth)
        } else {
            // scale on width
            drawHeight = scaledRatio * source.height
            top = cropOffsetY(scaledHeight, drawHeight, focus.y * drawHeight)
        }

        val rect = RectF(left, top, drawWidth + left, drawHeight + top)

        Canvas(bitmap).drawBitmap(source, null, rect, null);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle()

        return bitmap
    }

    /**
     * Pins the image to the start when the focus is in the first half-width, pins it to the end
     * when the focus is in the last half-width, and otherwise centres the focus. For example,
     * width 100, drawn width 200 and focus 100 give an offset of -50.
     */
    private fun cropOffsetX(width: Int, scaledWidth: Float, faceCenterX: Float): Float {
        val halfWidth = width / 2
        return when {
            faceCenterX <= halfWidth -> 0f
            scaledWidth - faceCenterX <= halfWidth -> {
                width - scaledWidth
            }

            else -> halfWidth - faceCenterX
        }
    }

    /**
     * The same rule vertically: with the 100x50 target, a drawn height of 100 and focus.y 0.5 give
     * 25 minus 50, which is -25.
     */
    private fun cropOffsetY(height: Int, scaledHeight: Float, faceCenterY: Float): Float {
        val halfHeight = height / 2
        return when {
            faceCenterY <= halfHeight -> 0f
            scaledHeight - faceCenterY <= halfHeight -> {
                height - scaledHeight
            }

            else -> halfHeight - faceCenterY
        }
    }

    /**
     * The view size and focus are part of the key, so each crop gets its own cache entry.
     */
    override fun key(): String {
        return "${viewWidth}x$viewHeight-focus-$focus"
    }

}
