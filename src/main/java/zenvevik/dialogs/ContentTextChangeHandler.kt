/*
 * On each text change, sends the mentions view model's current text, trimmed, to updateText.
 */
package zenvevik.dialogs

internal class ContentTextChangeHandler(private val dialog: ZenveVikDialog) : (String) -> Unit {
    override fun invoke(p1: String) {
        dialog.zenveVikViewModel.updateText(
            dialog.mentionsViewModel.currentText.text.trim()
        )
    }
}
