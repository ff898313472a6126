/*
 * Holds a title, a message and a mode set through chained setters, then builds a platform progress
 * dialog from them when the fragment creates its dialog. Literal text wins over a string resource,
 * and a resource id of 0 counts as unset. updateMessage can change the message while the dialog
 * shows. Cancel and dismiss reach the optional callbacks only after the base class has handled
 * them.
 */
package dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import sheet.ConsentSheet

/**
 * A dialog showing a spinner and a message while work runs; the caller dismisses it.
 */
open class ProgressDialogFragment : ConsentSheet() {
    private var title: CharSequence? = null
    private var titleRes = 0
    private var message: CharSequence? = null
    private var messageRes = 0
    private var indeterminate = true
    private var callbacks: DialogCallbacks? = null

    fun setTitle(title: CharSequence?) = apply { this.title = title }
    fun setTitleRes(@StringRes titleRes: Int) = apply { this.titleRes = titleRes }

    fun setMessage(message: CharSequence?) = apply { this.message = message }
    fun setMessage(@StringRes messageRes: Int) = setMessageRes(messageRes)
    fun setMessageRes(@StringRes messageRes: Int) = apply { this.messageRes = messageRes }

    /** Sets the message, also on the dialog while it shows. */
    @Suppress("DEPRECATION")
    fun updateMessage(message: CharSequence?) {
        this.message = message
        (dialog as? ProgressDialog)?.setMessage(message)
    }

    fun setIndeterminate(indeterminate: Boolean) = apply { this.indeterminate = indeterminate }

    fun setCallbacks(callbacks: DialogCallbacks?) = apply { this.callbacks = callbacks }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Example: setTitleRes(R) with no title gives getText(R) as the title; with neither set,
        // setTitle is never called and the dialog keeps no title.
        return ProgressDialog(requireActivity()).apply {
            (title ?: titleRes.takeIf { it != 0 }?.let { getText(it) })?.let { setTitle(it) }
            (message ?: messageRes.takeIf { it != 0 }?.let { getText(it) })?.let { setMessage(it) }
            isIndeterminate = indeterminate
        }
    }

    /**
     * Callers dismiss it also when it was never shown (a quick magazine edit cancels the delayed
     * show): then there is nothing to dismiss.
     */
    @Suppress("DEPRECATION")
    override fun dismiss() {
        // fragmentManager is null while the fragment is not attached, so the base dismiss is
        // skipped then.
        if (fragmentManager != null) super.dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callbacks?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callbacks?.onDismiss(this)
    }
}
