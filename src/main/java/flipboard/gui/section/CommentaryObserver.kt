package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Rebinds the core actions of an [ItemActionBar] on the main thread when an item's commentary changes.
 */
class CommentaryObserver(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    /**
     * Rebinding touches views, so it always runs on the main thread.
     */
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.runOnUiThread { ItemActionBar.bindCoreActions(actionBar, item) }
    }
}
