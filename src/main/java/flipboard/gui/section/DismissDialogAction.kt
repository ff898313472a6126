/*
 * Function object that dismisses the held alert dialog each time it is invoked.
 */
package flipboard.gui.section

import dialogs.AlertDialogFragment

internal class DismissDialogAction(
    private val dialog: AlertDialogFragment
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
