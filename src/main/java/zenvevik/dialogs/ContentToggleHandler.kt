/*
 * Passes the field's mention-mode flag straight to the mentions view model.
 */
package zenvevik.dialogs

internal class ContentToggleHandler(private val dialog : ZenveVikDialog) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        dialog.mentionsViewModel.setMentionMode(p1)
    }
}
