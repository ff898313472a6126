/*
 * Passes commentary changes on a feed item to the main thread, where the attribution tablet
 * refreshes its subtitle.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class AttributionCommentaryObserver internal constructor(private val tablet: AttributionTablet) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.invokeOnMain(RefreshAttributionAction(tablet))
    }
}
