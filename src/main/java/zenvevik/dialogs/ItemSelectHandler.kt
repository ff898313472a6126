package zenvevik.dialogs

import mentionmodel.MentionItem

/**
 * Passes the tapped mention item to the mentions view model for selection.
 */
internal class ItemSelectHandler(private val dialog: ZenveVikDialog) : (MentionItem) -> Unit {
    override fun invoke(p1: MentionItem) {
        dialog.mentionsViewModel.selectItem(item = p1)
    }

}
