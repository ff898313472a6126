/*
 * A button view that shows an optional icon beside a text label, and can swap both for a loading
 * group that holds a spinner and an optional caption. Construction inflates the child layout,
 * tints the spinner from the theme, and then reads XML attributes that set colors, margins, icon
 * size, typeface and text size. The text size also sets the size of the spinner. The plain
 * background drawable is kept in a field, and updateBackground builds the drawable actually shown
 * by adding an optional tint and a ripple. onMeasure and onLayout place the children by hand,
 * while showLoading and showContent switch visibility and clickability between the two states.
 */
package flipboard.gui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.util.ColorHelper
import app.util.getThemeData
import app.util.setTextOrHide
import flipboard.service.FlipboardManager
import kotlin.math.max
import app.R.attr as ColorRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.styleable as StyleableRes

class IconButton(context: Context, attrs: AttributeSet) : AbstractAdContainer(context, attrs) {
    private val iconImageView: ImageView by bindView(IdRes.iconButtonIcon)
    private val textView: TextView by bindView(IdRes.iconButtonText)
    private val loadingViewGroup: View by bindView(IdRes.iconButtonLoadingViewGroup)
    private val loadingIndicatorView: ProgressBar by bindView(IdRes.iconButtonLoadingIndicator)
    private val loadingTextView: TextView by bindView(IdRes.iconButtonLoadingText)

    /**
     * Holds the background without tint or ripple; getBackground returns this, not the wrapped
     * drawable held by the superclass.
     */
    private var backgroundDrawable: Drawable? = null
    /**
     * Zero means no tint, so updateBackground wraps the drawable unchanged.
     */
    private var backgroundTintColor = 0

    /**
     * Zero means setIcon leaves the icon's color filter as it is.
     */
    private var iconTintColor = 0
    private var centerIconAndTextTogether = false
    /**
     * Ripple color, taken from the theme unless the tintColor attribute overrides it.
     */
    private var tintColor = context.getThemeData(ColorRes.buttonRipple)

    /** The button's label. */
    var text: CharSequence?
        get() = textView.text
        set(value) { textView.text = value }


    init {
        // Inflating first fills this container with the children that the bound properties look
        // up.
        LayoutInflater.from(context).inflate(LayoutRes.iconButton, this)
        loadingIndicatorView.indeterminateDrawable
                .setColorFilter(context.getThemeData(ColorRes.loadingIndicator), PorterDuff.Mode.SRC_IN)
        // Runs after inflation because it edits the children's layout params.
        readAttributes(attrs)
    }

    private fun updateBackground() {
        val drawable = backgroundDrawable
        // Calls super.setBackground so that the compare-and-store logic in this class's override
        // is skipped. A null drawable clears the background.
        super.setBackground(if (drawable == null) null else ColorHelper.withRipple(if (backgroundTintColor != 0) ColorHelper.tint(drawable, backgroundTintColor)
        else drawable, tintColor))
    }

    private fun readAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, StyleableRes.IconButton, 0, 0)
        // Each lookup falls back to the field's current value, so a missing attribute keeps the
        // default.
        backgroundTintColor = typedArray.getColor(StyleableRes.IconButton_backgroundTintColor, backgroundTintColor)
        iconTintColor = typedArray.getColor(StyleableRes.IconButton_iconTintColor, iconTintColor)
        tintColor = typedArray.getColor(StyleableRes.IconButton_tintColor, tintColor)
        centerIconAndTextTogether = typedArray.getBoolean(StyleableRes.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)
        // Zeroes only the icon's left margin and the text's right margin, so the content touches
        // the padding edges.
        if (typedArray.getBoolean(StyleableRes.IconButton_removeOuterMargins, false)) {
            val iconImageViewLayoutParams = iconImageView.layoutParams as ViewGroup.MarginLayoutParams
            iconImageViewLayoutParams.leftMargin = 0
            iconImageView.layoutParams = iconImageViewLayoutParams
            val textViewLayoutParams = textView.layoutParams as ViewGroup.MarginLayoutParams
            textViewLayoutParams.rightMargin = 0
            textView.layoutParams = textViewLayoutParams
        }
        // Reads the params again so that the margin zeroing above is kept; missing dimension
        // attributes keep the inflated values.
        val iconImageViewLayoutParams = iconImageView.layoutParams as ViewGroup.MarginLayoutParams
        iconImageViewLayoutParams.rightMargin = typedArray.getDimensionPixelSize(StyleableRes.IconButton_iconMarginRight, iconImageViewLayoutParams.rightMargin)
        iconImageViewLayoutParams.width = typedArray.getDimensionPixelSize(StyleableRes.IconButton_iconWidth, iconImageViewLayoutParams.width)
        iconImageViewLayoutParams.height = typedArray.getDimensionPixelSize(StyleableRes.IconButton_iconHeight, iconImageViewLayoutParams.height)
        iconImageView.layoutParams = iconImageViewLayoutParams
        textView.isAllCaps = typedArray.getBoolean(StyleableRes.IconButton_textAllCaps, false)
        // Called after iconTintColor is read so that the tint applies; a null drawable hides the
        // icon.
        setIcon(typedArray.getDrawable(StyleableRes.IconButton_icon))
        textView.text = typedArray.getString(StyleableRes.IconButton_text)
        // Typeface lookup is skipped in the layout editor; a missing fontweight falls back to
        // "normal".
        if (!isInEditMode) {
            textView.typeface = FlipboardManager.accessor.getInstance().getTypefaceByName(typedArray.getString(StyleableRes.IconButton_fontweight) ?: "normal")
        }
        // setTextColor also recolors the loading text and spinner, replacing the theme filter set
        // in init.
        setTextColor(typedArray.getColor(StyleableRes.IconButton_textColor, textView.currentTextColor))
        val textSize = typedArray.getDimension(StyleableRes.IconButton_textSize, textView.textSize)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        loadingIndicatorView.run {
            // The spinner becomes a square whose side is the text size in pixels, e.g. 42.0f gives
            // 42 by 42.
            layoutParams.width = textSize.toInt()
            layoutParams.height = textSize.toInt()
        }
        typedArray.recycle()
        updateBackground()
    }

    /**
     * Returns the plain drawable, matching what setBackground stores.
     */
    override fun getBackground() = backgroundDrawable
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val top = paddingTop
        val bottom = b - t - paddingBottom
        if (centerIconAndTextTogether) {
            // Example: content from 0 to 300, icon outer width 40 and text outer width 100 give a
            // group of 140 and a start of (300 - 140) / 2 = 80; the text is placed at 80 plus the
            // value returned for the icon.
            val groupWidth = helper.getOuterWidth(iconImageView) + helper.getOuterWidth(textView)
            val textLeft = (right - left - groupWidth) / 2 + left
            helper.layoutLeftAligned(textView,
                    textLeft + helper.layoutLeftAligned(iconImageView, textLeft, top, bottom, Gravity.CENTER_VERTICAL),
                    top, bottom, Gravity.CENTER_VERTICAL)
        } else {
            helper.layoutLeftAligned(iconImageView, left, top, bottom, Gravity.CENTER_VERTICAL)
            // The text is centered across the whole content area, not in the space to the right of
            // the icon.
            helper.layoutCentered(textView, left, top, right, bottom)
        }
        // The loading group is always laid out centered, whether or not it is visible.
        helper.layoutCentered(loadingViewGroup, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildSimple(iconImageView, widthMeasureSpec, heightMeasureSpec)
        var maxTextWidth = helper.getOuterWidth(iconImageView)
        // unless icon and text are centered together, the icon's width is reserved on both sides of the text
        if (!centerIconAndTextTogether) {
            maxTextWidth *= 2
        }
        // maxTextWidth is passed as width already used. For a 40-pixel icon that is not grouped
        // with the text, 80 pixels are reserved, so the text stays centered without overlapping
        // the icon.
        measureChildWithMargins(textView, widthMeasureSpec, maxTextWidth, heightMeasureSpec, 0)
        measureChildSimple(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)
        // While loading, the size comes only from the loading group, so the button's size can
        // change between states.
        val width = (if (loadingViewGroup.visibility == View.VISIBLE) {
            helper.getOuterWidth(loadingViewGroup)
        } else {
            maxTextWidth + helper.getOuterWidth(textView)
        }) + paddingLeft + paddingRight
        val height = (if (loadingViewGroup.visibility == View.VISIBLE) {
            helper.getOuterHeight(loadingViewGroup)
        } else {
            max(helper.getOuterHeight(iconImageView), helper.getOuterHeight(textView))
        }) + paddingTop + paddingBottom
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec))
    }

    override fun setBackground(background: Drawable?) {
        // Compares references; setting the same drawable again skips the rebuild.
        if (backgroundDrawable != background) {
            backgroundDrawable = background
            updateBackground()
        }
    }


    fun setBackgroundTintColor(tintColor: Int) {
        if (backgroundTintColor != tintColor) {
            backgroundTintColor = tintColor
            updateBackground()
        }
    }


    fun setCenterIconAndTextTogether(centerIconAndTextTogether: Boolean) {
        if (this.centerIconAndTextTogether != centerIconAndTextTogether) {
            this.centerIconAndTextTogether = centerIconAndTextTogether
            requestLayout()
        }
    }

    fun setIcon(icon: Drawable?) {
        iconImageView.setImageDrawable(icon)
        // The filter is only set when a tint exists, so an untinted icon keeps any filter it had
        // before.
        if (iconTintColor != 0) {
            iconImageView.colorFilter = ColorHelper.getColorFilter(iconTintColor)
        }
        iconImageView.visibility = if (icon == null) View.GONE else View.VISIBLE
    }

    fun setText(resId: Int) = textView.setText(resId)
    /**
     * A different JVM name keeps this from clashing with the setter of the text property, which
     * has the same JVM signature.
     */
    @JvmName("updateText")
    fun setText(text: CharSequence?) {
        textView.text = text
    }

    /**
     * Despite its name, the value is used directly as a color, not as a resource id.
     */
    fun setTextColor(colorId: Int) {
        textView.setTextColor(colorId)
        loadingTextView.setTextColor(colorId)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(colorId, PorterDuff.Mode.SRC_IN)
    }

    fun showContent() {
        loadingViewGroup.visibility = View.GONE
        iconImageView.visibility = View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }


    fun showLoading(loadingText: CharSequence?) {
        // Turning off clicks stops taps while the loading group is shown; showContent turns them
        // back on.
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        loadingTextView.setTextOrHide(loadingText)
    }
}
