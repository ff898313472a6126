/*
 * A text view with a paywall icon opens an explanatory popover anchored to itself, either when the
 * user taps it or once on its own as a hint. A shared preference flag links the two paths. The
 * flag defaults to true and showHintIfNeeded reads it, but every popover display sets it to false,
 * so the automatic hint stops once any popover has appeared. The useSmallVariant and overlay
 * properties restyle the view independently: the first sets icon and text size, the second sets
 * text, icon and background colors.
 */
package flipboard.gui.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import flipboard.gui.PopoverWindow
import flipboard.service.AppPreferences
import flipboard.toolbox.usage.UsageEvent
import app.R.attr as AttrRes
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.string as StringRes
import app.util.getColor
import app.util.getDrawable
import app.util.getThemeData

class PaywallIndicatorView(ctx: Context, attrs: AttributeSet?) : AppCompatTextView(ctx, attrs) {

    init {
        setOnClickListener(::onIndicatorClicked)
    }

    private fun onIndicatorClicked(view: View) {
        showPaywallDialog(false)
    }

    /**
     * When hint is true the popover shows bold text, ignores touches for dismissal and records no
     * usage event. When it is false the popover can be dismissed by touching it or outside it, and
     * a tap event is logged.
     */
    private fun showPaywallDialog(hint: Boolean) {
        // Once shown, the hint is no longer displayed automatically
        AppPreferences.sharedPreferences.edit().putBoolean("pref_key_auto_show_paywall_indicator_hint", false).apply()
        val popover = PopoverWindow(
                context,
                this,
                PopoverWindow.Orientation.VERTICAL,
                false,
                text = StringRes.paywall_indicator_hint_text,
                descriptionRes = StringRes.paywall_indicator_hint_description,
                bold = hint).apply {
            dismissOnTouch = !hint
            setOutsideTouchable(!hint)
        }
        popover.show()

        // Track this interaction unless we're just showing the hint
        if (!hint) {
            // Only the tap path reaches this point; it records a general tap_action tagged with
            // the paywall_indicator type and submits it.
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.paywall_indicator)
            usageEvent.submit()
        }
    }

    fun showHintIfNeeded() {
        // A hidden indicator returns early without touching the preference, so the one-time hint
        // is kept for a later call when the view is visible.
        if (visibility != View.VISIBLE) {
            return
        }
        val prefs = AppPreferences.sharedPreferences
        if (prefs.getBoolean("pref_key_auto_show_paywall_indicator_hint", true)) {
            showPaywallDialog(true)
        }
    }

    /**
     * The setter reloads the icon each time and gives it square bounds of the small or regular
     * pixel size. Explicit bounds are needed because setCompoundDrawablesRelative uses the
     * drawable's current bounds rather than its intrinsic size.
     */
    var useSmallVariant = false
        set(value) {
            field = value
            val icon = getDrawable(context, DrawableRes.ic_paywall_indicator)
            val size = if (value) iconSizeSmall else iconSizeRegular
            icon?.setBounds(0, 0, size, size)
            setCompoundDrawablesRelative(icon, null, null, null)
            val textSize = if (value) textSizeSmall else textSizeRegular
            // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling
            // the value a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
    /**
     * True selects the fixed inverted text color and overlay background color; false reads both
     * from theme attributes. The icon tint always matches the text color.
     */
    var overlay = false
        set(value) {
            field = value
            val textColor: Int
            val backdropColor: Int
            if (value) {
                textColor = getColor(context, ColorRes.text_inverted)
                backdropColor = getColor(context, ColorRes.paywall_indicator_overlay_background)
            } else {
                textColor = getThemeData(context, AttrRes.textPrimary)
                backdropColor = getThemeData(context, AttrRes.indicatorBackground)
            }
            setTextColor(textColor)
            TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(textColor))
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(backdropColor))
        }

    // internals
    private val iconSizeRegular: Int by lazy {
        // The dimensions are resolved on the first read in the useSmallVariant setter and then
        // cached for the life of the view.
        context.resources.getDimensionPixelSize(DimenRes.paywall_indicator_icon_size)
    }
    private val iconSizeSmall: Int by lazy {
        context.resources.getDimensionPixelSize(DimenRes.paywall_indicator_icon_size_small)
    }
    private val textSizeRegular: Float by lazy {
        context.resources.getDimension(DimenRes.paywall_indicator_text_size)
    }
    private val textSizeSmall: Float by lazy {
        context.resources.getDimension(DimenRes.paywall_indicator_text_size_small)
    }

    companion object
}
