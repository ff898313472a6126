/*
 * Routes the dialog's back presses through shouldConfirmDismiss before the fragment is dismissed.
 */
package app.gallenex

import android.app.Dialog
import android.os.Bundle
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import zenvevik.dialogs.ComposeDialogFragment

/**
 * A Compose dialog ([ComposeDialogFragment]) whose back press (the close button presses back too)
 * first asks [shouldConfirmDismiss]: the dialog closes unless that returns true.
 */
abstract class BaseDialogFragment : ComposeDialogFragment() {

    /** True when the dialog has shown its own confirmation, which then decides the dismissal. */
    open fun shouldConfirmDismiss(): Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The superclass builds the dialog. Only a ComponentDialog has a back dispatcher, so for
        // any other type the safe cast skips the callback and back keeps its default.
        val dialog = super.onCreateDialog(savedInstanceState)
        (dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When the subclass returns true, nothing happens here; the dialog stays open
                // until the subclass dismisses it.
                if (!shouldConfirmDismiss()) {
                    dismiss()
                }
            }
        })
        // The callback is registered with this fragment as its lifecycle owner, so it stops
        // applying once the fragment's lifecycle ends.
        return dialog
    }
}
