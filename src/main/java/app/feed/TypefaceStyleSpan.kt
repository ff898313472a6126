/*
 * A span that swaps in a typeface for both drawing and measuring. Any bold or italic that the old
 * typeface had and the new one lacks is faked on the paint.
 */
package app.feed

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceStyleSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        // Styles the old typeface had that the new one lacks are faked
        val need = (paint.typeface?.style ?: 0) and typeface.style.inv()
        // With an old BOLD_ITALIC (3) and a new ITALIC (2), need is 3 and not 2, which is 1, so
        // only fake bold is turned on.
        if ((need and Typeface.BOLD) != 0) {
            paint.isFakeBoldText = true
        }
        if ((need and Typeface.ITALIC) != 0) {
            // A negative skew slants the glyphs right, standing in for italic.
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }

    override fun updateDrawState(tp: TextPaint) = applyTypeface(tp, typeface)

    /**
     * Applying it during measuring too keeps the measured widths equal to the drawn text.
     */
    override fun updateMeasureState(p: TextPaint) = applyTypeface(p, typeface)
}
