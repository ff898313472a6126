/*
 * Draws its own underline beneath a range of characters, over the normally drawn text. A lower
 * bound below 0, or an upper bound not above the lower one, turns it off. Setting either bound
 * triggers a redraw. The range is cut at the text length, and every line it covers gets one stroke
 * in the current text colour.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view that underlines the characters from [underlineLowerBound] to [underlineUpperBound]. */
class FLPartialUnderlineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    var underlineLowerBound = -1
        set(value) {
            field = value
            invalidate()
        }

    var underlineUpperBound = -1
        set(value) {
            field = value
            invalidate()
        }

    private val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val layout = layout ?: return
        val start = underlineLowerBound
        // The upper bound acts as exclusive: bounds 2 and 5 draw from the left edge of character 2
        // to the left edge of character 5.
        val end = minOf(underlineUpperBound, text.length)
        if (start < 0 || end <= start) return
        underlinePaint.color = currentTextColor
        // The thickness scales with the text size, never below 1 px. For example, 30 px text gives
        // a 2 px stroke.
        underlinePaint.strokeWidth = maxOf(1f, textSize / 15)
        val firstLine = layout.getLineForOffset(start)
        val lastLine = layout.getLineForOffset(end)
        for (line in firstLine..lastLine) {
            val x1 = if (line == firstLine) layout.getPrimaryHorizontal(start) else layout.getLineLeft(line)
            val x2 = if (line == lastLine) layout.getPrimaryHorizontal(end) else layout.getLineRight(line)
            // The stroke sits two stroke widths below the baseline. The padding offsets turn
            // layout coordinates into view coordinates.
            val y = layout.getLineBaseline(line) + underlinePaint.strokeWidth * 2
            canvas.drawLine(compoundPaddingLeft + x1, totalPaddingTop + y, compoundPaddingLeft + x2, totalPaddingTop + y, underlinePaint)
        }
    }
}
