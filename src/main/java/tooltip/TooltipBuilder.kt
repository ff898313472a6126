/*
 * Settings are collected through chained setters that each return the builder, then into inflates,
 * fills, places and arms the hint in one step. The settings are read only when into runs, so they
 * must be set before it.
 */
package tooltip

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import app.R

/**
 * A hint laid over a [FrameLayout] (layout `popover_hint`): its text, how long it stays
 * (0 keeps it until dismissed) and whether a touch dismisses it.
 */
class TooltipBuilder private constructor(private val context: Context) {
    /**
     * Null unless a text setter runs; a null text leaves the hint's text view empty.
     */
    private var text: CharSequence? = null
    /**
     * Zero or below keeps the hint until the close button or a touch removes it, because into
     * starts the timer only for positive values.
     */
    private var durationMillis = 0L
    private var dismissOnTouch = false

    /**
     * Resolved at once with getText, so styling in the string resource is kept.
     */
    fun text(@StringRes textRes: Int) = apply { text = context.getText(textRes) }

    fun text(text: CharSequence?) = apply { this.text = text }

    fun duration(millis: Long) = apply { durationMillis = millis }

    fun dismissOnTouch(dismiss: Boolean) = apply { dismissOnTouch = dismiss }

    /** Adds the hint centred on [container] and returns it. */
    fun into(container: FrameLayout): View {
        // Inflated without attaching, so it can be added below with its own centred wrap-content
        // params.
        val hint = LayoutInflater.from(context).inflate(R.layout.popover_hint, container, false)
        hint.findViewById<TextView>(R.id.popoverHintText).text = text
        // One Runnable serves the close button, the optional touch handler and the timer, all
        // removing the same view from container.
        val dismiss = Runnable { container.removeView(hint) }
        hint.findViewById<View>(R.id.popoverCloseButton).setOnClickListener { dismiss.run() }
        if (dismissOnTouch) {
            hint.setOnClickListener { dismiss.run() }
        }
        container.addView(hint, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        ))
        if (durationMillis > 0) {
            hint.postDelayed(dismiss, durationMillis)
        }
        return hint
    }

    companion object {
        /**
         * The only way to get a builder, as the constructor is private.
         */
        fun with(context: Context) = TooltipBuilder(context)
    }
}
