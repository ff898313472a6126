/*
 * Crops a bitmap to a centered circle inside a new square bitmap whose side is the shorter edge.
 */
package imagetransform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import coil.size.Size


class CircleCropTransformation : BitmapTransformation {

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val minEdge = Math.min(input.width, input.height)
        val radius = minEdge / 2f

        val output = Bitmap.createBitmap(minEdge, minEdge, input.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawCircle(radius, radius, radius, paint)
        // SRC_IN keeps the next drawing only where the circle has already put pixels.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Centers the input: for 200x100, minEdge is 100 and radius 50, so left is -50 and top is
        // 0.
        val left = radius - input.width / 2f
        val top = radius - input.height / 2f
        canvas.drawBitmap(input, left, top, paint)
        return output
    }

    /**
     * There are no settings, so all instances share one key and compare equal.
     */
    override val cacheKey: String = javaClass.name

    override fun equals(other: Any?) = other is CircleCropTransformation

    override fun hashCode() = javaClass.hashCode()
}
