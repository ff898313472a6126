/*
 * Makes spanned text more transparent by multiplying the alpha of the paint's current color by
 * alphaPercent, leaving red, green and blue unchanged.
 */
package app.feed

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class AlphaSpan(private val alphaPercent: Float) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(ds: TextPaint) {
        val prevColor = ds.color
        // With alphaPercent 0.5 and an opaque color, 255 becomes 127.5, which roundToInt rounds to
        // 128.
        val alpha = (prevColor shr 24 and 0xff) * alphaPercent
        val red = prevColor shr 16 and 0xff
        val green = prevColor shr 8 and 0xff
        val blue = prevColor and 0xff
        ds.color = Color.argb(alpha.roundToInt(), red, green, blue)
    }
}
