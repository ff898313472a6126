/*
 * Gathers a title, a message, three flags and up to two labelled callbacks, then builds and shows
 * a Material alert dialog from them in show(). Instances come only from the companion's create
 * functions, and each setter returns the same object so calls can be chained. The button labels
 * and flags are read once, when show() runs. The callbacks are looked up only when a button is
 * pressed or the dialog closes, so replacing an action after show() still changes what that button
 * runs. The positive and negative names are aliases for primary and secondary.
 */
package flipboard.gui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A dialog with a title, a message and up to two actions (primary and secondary). An action closes
 * the dialog after it runs.
 */
class ActionDialog private constructor(
    private val context: Context,
    private val title: CharSequence?,
    private val message: CharSequence?,
    private val cancelable: Boolean,
    private val canceledOnTouchOutside: Boolean,
    private val linksClickable: Boolean,
) {
    private var primaryText: CharSequence? = null
    private var primaryAction: (() -> Unit)? = null
    private var secondaryText: CharSequence? = null
    private var secondaryAction: (() -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    /**
     * Resolves textRes through the context at once, so it must be a string resource id. A null
     * action gives a button that only closes the dialog.
     */
    fun setPrimaryAction(textRes: Int, action: (() -> Unit)? = null) = setPrimaryActionText(context.getString(textRes), action)

    fun setSecondaryAction(textRes: Int, action: (() -> Unit)? = null) = setSecondaryActionText(context.getString(textRes), action)

    /**
     * Replaces any earlier primary label and action. A null text leaves the dialog without a
     * primary button, because show() adds only buttons whose text is set.
     */
    fun setPrimaryActionText(text: CharSequence?, action: (() -> Unit)? = null): ActionDialog {
        primaryText = text
        primaryAction = action
        return this
    }

    fun setSecondaryActionText(text: CharSequence?, action: (() -> Unit)? = null): ActionDialog {
        secondaryText = text
        secondaryAction = action
        return this
    }

    fun setPositiveButton(textRes: Int, action: (() -> Unit)? = null) = setPrimaryAction(textRes, action)

    fun setNegativeButton(textRes: Int, action: (() -> Unit)? = null) = setSecondaryAction(textRes, action)

    /** Runs [callback] when the dialog closes, whichever way. */
    fun setOnDismiss(callback: () -> Unit): ActionDialog {
        onDismiss = callback
        return this
    }

    /**
     * Each call builds and shows a new dialog from the current fields, so one ActionDialog can be
     * shown more than once.
     */
    fun show(): AlertDialog {
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
        // The click lambdas read the action fields at press time, not when show() runs.
        primaryText?.let { builder.setPositiveButton(it) { _, _ -> primaryAction?.invoke() } }
        secondaryText?.let { builder.setNegativeButton(it) { _, _ -> secondaryAction?.invoke() } }
        builder.setOnDismissListener { onDismiss?.invoke() }
        val dialog = builder.create()
        // Outside-touch cancelling is set on the built dialog, because the builder offers only the
        // cancelable flag.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        dialog.show()
        // The message TextView is found only after show(), once the dialog's views exist. Without
        // a LinkMovementMethod, links in a spanned message would not react to taps.
        if (linksClickable) {
            dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        }
        return dialog
    }

    companion object {
        /**
         * Returns the companion itself, so Java callers can reach the create functions through
         * ActionDialog.getFactory().
         */
        @JvmStatic
        val factory: Companion get() = this

        @JvmStatic
        fun create(
            context: Context,
            title: CharSequence?,
            displayMessage: CharSequence?,
            cancelable: Boolean = true,
            canceledOnTouchOutside: Boolean = true,
            linksClickable: Boolean = false,
        ) = ActionDialog(context, title, displayMessage, cancelable, canceledOnTouchOutside, linksClickable)

        /**
         * Uses cancelable for both flags, so a dialog that can't be cancelled can't be closed by
         * an outside touch either.
         */
        @JvmStatic
        fun createFromText(context: Context, title: CharSequence?, message: CharSequence?, cancelable: Boolean = true) =
            create(context, title, message, cancelable, cancelable)

        /**
         * Resolves both resource ids at once; cancelling and outside touch stay on and links stay
         * off.
         */
        @JvmStatic
        fun createFromResources(context: Context, titleRes: Int, messageRes: Int) =
            create(context, context.getString(titleRes), context.getString(messageRes))
    }
}
