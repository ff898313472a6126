/*
 * Forwards a chosen mention to the mentions view model's selectMention.
 */
package zenvevik.dialogs

import model.Mention

internal class ItemSelectHandler(private val dialog: ZenveVikDialog) : (Mention) -> Unit {
    override fun invoke(p1: Mention) {
        dialog.mentionsViewModel.selectMention(p1)
    }

}
