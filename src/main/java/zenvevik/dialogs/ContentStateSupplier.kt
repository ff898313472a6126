/*
 * Gives the field the mentions view model's current text each time it is called.
 */
package zenvevik.dialogs

import app.feed.item.MentionEditor

internal class ContentStateSupplier(private val dialog: ZenveVikDialog) : () -> MentionEditor {
    override fun invoke(): MentionEditor = dialog.mentionsViewModel.currentText
}
