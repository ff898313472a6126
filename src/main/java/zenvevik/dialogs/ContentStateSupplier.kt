package zenvevik.dialogs

import mentionmodel.MentionsState

/**
 * Reads the current mentions state from the dialog's view model on every call, so callers never
 * hold a stale snapshot.
 */
internal class ContentStateSupplier(private val dialog: ZenveVikDialog) : () -> MentionsState {
    override fun invoke(): MentionsState = dialog.mentionsViewModel.state
}
