package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

/** An icon tinted with one colour, or with a second one while checked. */
open class FLChameleonImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs), Checkable {

    private var defaultColor: Int? = null
    private var checkedColor: Int? = null
    private var checked = false

    fun setDefaultColor(color: Int) {
        defaultColor = color
        applyTint()
    }

    fun setDefaultColorResource(colorRes: Int) = setDefaultColor(ContextCompat.getColor(context, colorRes))

    fun setTintColors(defaultColor: Int, checkedColor: Int) {
        this.defaultColor = defaultColor
        this.checkedColor = checkedColor
        applyTint()
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        applyTint()
    }

    override fun isChecked() = checked

    override fun toggle() = setChecked(!checked)

    private fun applyTint() {
        val color = (if (checked) checkedColor ?: defaultColor else defaultColor) ?: return
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }
}
