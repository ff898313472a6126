/*
 * Registers the mentions edit text with the dialog through setToolbar, then opens the keyboard if
 * the view model requests it.
 */
package zenvevik.dialogs

import androidx.appcompat.widget.AppCompatEditText
import app.util.DimensionUtils

internal class ContentFocusHandler(private val dialog: ZenveVikDialog) : (AppCompatEditText) -> Unit {
    override fun invoke(p1: AppCompatEditText) {
        dialog.setToolbar(p1)
        if (dialog.zenveVikViewModel.isKeyboardRequested) {
            // Read back through getToolbar; a null result skips the keyboard.
            val toolbar = dialog.getToolbar()
            if (toolbar != null) {
                DimensionUtils.showKeyboard(toolbar.context, toolbar, 0)
            }
        }
    }
}
