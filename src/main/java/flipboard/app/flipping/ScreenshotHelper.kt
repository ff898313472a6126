package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** A bitmap drawn from a view; release it with [ScreenshotHelper.release] when done. */
class ViewScreenshot(val bitmap: Bitmap)

/** Draws views into bitmaps over a solid [backgroundColor], so transparent parts are not black. */
class ScreenshotHelper private constructor(private val backgroundColor: Int) {

    /** Null when the view has not been laid out (no size to draw). */
    fun captureView(view: View): ViewScreenshot? {
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        view.draw(canvas)
        return ViewScreenshot(bitmap)
    }

    companion object {
        @JvmStatic
        fun create(@Suppress("UNUSED_PARAMETER") context: Context, backgroundColor: Int) = ScreenshotHelper(backgroundColor)

        @JvmStatic
        fun release(screenshot: ViewScreenshot?) {
            screenshot?.bitmap?.recycle()
        }
    }
}
