/*
 * Paints one rectangle from the left edge, as wide as the given percentage of the view's width and
 * in the theme's primary text colour; every change of progress triggers a redraw.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util.getThemeData
import app.R.attr as AttrRes

/** A thin horizontal bar filled to [progress] percent (0 to 100). */
class FLProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint().apply { color = getThemeData(context, AttrRes.textPrimary) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Values outside 0 to 100 are clamped, so 150 draws a full bar and -5 draws nothing. For
        // example, 25 on a 200 px view fills 50 px.
        canvas.drawRect(0f, 0f, width * progress.coerceIn(0f, 100f) / 100f, height.toFloat(), paint)
    }
}
