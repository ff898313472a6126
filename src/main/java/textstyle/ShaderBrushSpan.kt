/*
 * Paints spanned text with a Compose shader brush: the caller sets a draw size, and every redraw
 * puts a shader of that size on the text paint.
 */
package textstyle

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush

internal class ShaderBrushSpan(private val shaderBrush: ShaderBrush) :
    CharacterStyle(),
    UpdateAppearance {

    private var size: Size? = null
    fun setSize(size: Size?) {
        this.size = size
    }

    /**
     * Until a size is set, or after it is set to null, the paint keeps the shader it already had.
     */
    override fun updateDrawState(paint: TextPaint?) {
        if (paint != null && size != null) {
            val size = size!!
            paint.shader = shaderBrush.createShader(size = size)
        }
    }
}
