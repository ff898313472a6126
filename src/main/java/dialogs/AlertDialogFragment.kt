/*
 * Builds an AppCompat alert dialog from titles, messages, button texts and a list set through
 * chained setters, and forwards its clicks, cancel and dismiss to a DialogCallbacks object. Each
 * setter returns the fragment through apply, so calls chain before show. All of this state sits in
 * plain fields rather than in arguments. So it has to be set on the instance before showing, and
 * it is gone if the fragment is recreated. onCreateDialog reads the fields once, when the dialog
 * is built, and the callbacks are looked up at click time.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * Receives the clicks of an [AlertDialogFragment]. Every callback does nothing unless overridden.
 */
abstract class DialogCallbacks {
    /**
     * Each primary callback forwards to an alternate name: a positive click runs onPositiveClick,
     * then onPositiveClicked, then onDialogConfirmed. An override at any level receives it, but an
     * override that doesn't call super stops the chain there.
     */
    open fun onPositiveClick(dialog: DialogFragment) = onPositiveClicked(dialog)
    open fun onNegativeClick(dialog: DialogFragment) = onNegativeClicked(dialog)
    /**
     * Neutral and item clicks have no alternate name, so only these two methods receive them.
     */
    open fun onNeutralClick(dialog: DialogFragment) {}
    open fun onItemClick(dialog: DialogFragment, which: Int) {}
    open fun onCancel(dialog: DialogFragment) = onCanceled(dialog)
    open fun onDismiss(dialog: DialogFragment) = onDismissed(dialog)
    /** The dialog came up on screen (edit dialogs). */
    open fun onShow(dialog: DialogFragment) {}

    /** The same callbacks under the names some callers override (called by the ones above). */
    open fun onPositiveClicked(dialog: DialogFragment) = onDialogConfirmed(dialog)
    open fun onDialogConfirmed(dialog: DialogFragment) {}
    open fun onNegativeClicked(dialog: DialogFragment) {}
    open fun onCanceled(dialog: DialogFragment) {}
    open fun onDismissed(dialog: DialogFragment) {}
}

/**
 * An alert dialog (title, message, up to three buttons or a list of choices) kept in a
 * DialogFragment. Texts are given either as text or as string resources.
 */
open class AlertDialogFragment : DialogFragment() {
    /**
     * Each text has a CharSequence and a string resource id; textOf prefers the CharSequence, so
     * when both are set the resource is ignored, and id 0 means no resource.
     */
    private var title: CharSequence? = null
    private var titleRes = 0
    private var message: CharSequence? = null
    private var messageRes = 0
    private var positiveText: CharSequence? = null
    private var positiveRes = 0
    private var negativeText: CharSequence? = null
    private var negativeRes = 0
    private var neutralText: CharSequence? = null
    private var neutralRes = 0
    /**
     * Null means no list. Whichever of setItems or setSingleChoiceItems runs last decides
     * singleChoice. checkedItem stays at -1 (nothing checked) unless setSingleChoiceItems sets it.
     */
    private var items: Array<out CharSequence>? = null
    private var checkedItem = -1
    private var singleChoice = false
    private var callbacks: DialogCallbacks? = null
    /**
     * Lets subclasses reach the callbacks, which stay private to set only through setCallbacks.
     */
    protected val dialogCallbacks: DialogCallbacks? get() = callbacks

    fun setTitle(title: CharSequence?) = apply { this.title = title }
    fun setTitle(@StringRes titleRes: Int) = setTitleRes(titleRes)
    fun setTitleRes(@StringRes titleRes: Int) = apply { this.titleRes = titleRes }

    fun setMessage(message: CharSequence?) = apply { this.message = message }
    fun setMessage(@StringRes messageRes: Int) = setMessageRes(messageRes)
    fun setMessageRes(@StringRes messageRes: Int) = apply { this.messageRes = messageRes }
    fun setMessageText(message: CharSequence?) = setMessage(message)

    fun setPositiveButton(text: CharSequence?) = apply { positiveText = text }
    fun setPositiveButton(@StringRes textRes: Int) = setPositiveButtonRes(textRes)
    fun setPositiveButtonRes(@StringRes textRes: Int) = apply { positiveRes = textRes }

    fun setNegativeButton(text: CharSequence?) = apply { negativeText = text }
    fun setNegativeButton(@StringRes textRes: Int) = setNegativeButtonRes(textRes)
    fun setNegativeButtonRes(@StringRes textRes: Int) = apply { negativeRes = textRes }

    fun setNeutralButton(text: CharSequence?) = apply { neutralText = text }
    fun setNeutralButton(@StringRes textRes: Int) = setNeutralButtonRes(textRes)
    fun setNeutralButtonRes(@StringRes textRes: Int) = apply { neutralRes = textRes }

    /**
     * Clears singleChoice but leaves checkedItem as it was; checkedItem is only read when
     * singleChoice is true.
     */
    fun setItems(items: Array<out CharSequence>?) = apply {
        this.items = items
        singleChoice = false
    }

    fun setSingleChoiceItems(items: Array<out CharSequence>?, checkedItem: Int) = apply {
        this.items = items
        this.checkedItem = checkedItem
        singleChoice = true
    }

    fun setCallbacks(callbacks: DialogCallbacks?) = apply { this.callbacks = callbacks }

    fun setDialogCallbacks(callbacks: DialogCallbacks?) = setCallbacks(callbacks)

    /**
     * The tag is what findFragmentByTag later finds this fragment by in the activity's
     * supportFragmentManager.
     */
    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    fun showFromActivity(activity: FragmentActivity, tag: String?) = show(activity, tag)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The texts and callbacks live only in this instance: one that the system makes again is closed, not shown empty.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * A part is added only when textOf returns non-null. For example, positiveText null and
     * positiveRes 0 leave the dialog with no positive button.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        textOf(title, titleRes)?.let { builder.setTitle(it) }
        textOf(message, messageRes)?.let { builder.setMessage(it) }
        textOf(positiveText, positiveRes)?.let {
            // callbacks is read when the click happens, not when the dialog is built. With no
            // callbacks, the button only closes the dialog, as AlertDialog buttons do.
            builder.setPositiveButton(it) { _, _ -> callbacks?.onPositiveClick(this) }
        }
        textOf(negativeText, negativeRes)?.let {
            builder.setNegativeButton(it) { _, _ -> callbacks?.onNegativeClick(this) }
        }
        textOf(neutralText, neutralRes)?.let {
            builder.setNeutralButton(it) { _, _ -> callbacks?.onNeutralClick(this) }
        }
        items?.let { choices ->
            val onClick = DialogInterface.OnClickListener { _, which -> callbacks?.onItemClick(this, which) }
            // A plain list closes the dialog on a tap, while a single-choice list stays open and
            // marks the tapped entry, starting with checkedItem.
            if (singleChoice) builder.setSingleChoiceItems(choices, checkedItem, onClick) else builder.setItems(choices, onClick)
        }
        return builder.create()
    }

    /**
     * Runs for back presses or taps outside; the dismiss path below still follows, so callbacks
     * get onCancel and then onDismiss.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callbacks?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callbacks?.onDismiss(this)
    }

    /**
     * For example, text null and res set to a string resource gives getText(res), keeping any
     * styling in the resource; text null and res 0 gives null.
     */
    private fun textOf(text: CharSequence?, res: Int): CharSequence? = text ?: if (res != 0) getText(res) else null
}
