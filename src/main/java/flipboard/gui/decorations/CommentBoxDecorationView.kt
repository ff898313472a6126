/*
 * A view that draws a decorative outline: a thick top line with a gap in it, and a thinner tail
 * that runs down from the gap's left end and then diagonally back up to its right end. The stroke
 * color follows the theme's primary text color, or the inverted text color while inverted is true,
 * and changing it redraws.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.R.attr as AttrRes
import app.R.color as ColorRes
import app.util.getColor
import app.util.getThemeData

class CommentBoxDecorationView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private val outerStrokeWidth = 5f
    private val pathStrokeWidth = 2f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val path = Path()

    init {
        paint.color = getThemeData(context, AttrRes.textPrimary)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    public var inverted = false
        set(value) {
            field = value
            paint.color = if (value) getColor(context, ColorRes.text_inverted) else getThemeData(context, AttrRes.textPrimary)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val right = (width - paddingRight).toFloat()

        // The tail starts at 12.5% of the full width and the gap is as wide as the view is tall.
        // For example, width 400 and height 20 put the gap from x=50 to x=70, which gives a 45°
        // diagonal when there is no vertical padding.
        val insetWrapper = (.125*width).toFloat()
        val shortLength = insetWrapper + this.height
        // draw the outer bar
        paint.strokeWidth = outerStrokeWidth
        canvas.drawLine(left, top, insetWrapper, top, paint)
        canvas.drawLine(shortLength, top, right, top, paint)

        // draw wrapper path
        paint.strokeWidth = pathStrokeWidth
        // The path field is reused on every draw, so it must be reset first or segments would pile
        // up.
        path.reset()
        path.moveTo(insetWrapper, top)
        path.lineTo(insetWrapper, bottom)
        // moveTo starts a new contour, so the vertical and diagonal strokes are not joined at the
        // bottom corner.
        path.moveTo(insetWrapper, bottom)
        path.lineTo(shortLength, top)
        canvas.drawPath(path, paint)
    }
}
