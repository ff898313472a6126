/*
 * Keeps a default tint and a checked tint. It reapplies the one that fits after any change to
 * either colour or to the checked state. The tint goes through ImageViewCompat as a single-colour
 * tint list, so every state of the image gets the same colour.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import app.util.getThemeData

/** An icon tinted with one colour, or with a second one while checked. */
open class FLChameleonImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs), Checkable {

    /**
     * Both start null, so no tint is applied until a default colour is set.
     */
    private var defaultColor: Int? = null
    private var checkedColor: Int? = null
    private var checked = false

    fun setDefaultColor(color: Int) {
        defaultColor = color
        applyTint()
    }

    fun setDefaultColorResource(colorRes: Int) = setDefaultColor(ContextCompat.getColor(context, colorRes))

    /** Tints for a dark or light background, and the checked state. */
    fun bindChameleonState(darkImage: Boolean, selected: Boolean) {
        // The checked tint always comes from the same colour resource. The default tint comes from
        // a colour resource for dark images and from a theme attribute otherwise.
        setTintColors(
            if (darkImage) ContextCompat.getColor(context, app.R.color.dark_image_tint) else context.getThemeData(app.R.attr.default_tint),
            ContextCompat.getColor(context, app.R.color.checked_tint)
        )
        setChecked(selected)
    }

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
        // When checked with no checked colour set, falls back to the default colour. With no
        // default colour either, the current tint stays as it is.
        val color = (if (checked) checkedColor ?: defaultColor else defaultColor) ?: return
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }
}
