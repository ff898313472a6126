/*
 * Callback for a pin or unpin request on a feed item. On the outcome, it updates the item, the
 * section and the toolbar message.
 */
package flipboard.gui.section

import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.UserManager
import app.R.string as StringRes

class PinToggleCallback (
        private val item: FeedItem,
        private val section: Section,
        private val activity: BaseActivity
) : UserManager.ActionCallback {
    override fun onSuccess() {
        // The pin flag is flipped only on success. The section then records the item id when the
        // item is pinned, or clears its pin when it is not, and the message text follows the new
        // state.
        item.pinned = !item.pinned
        if (item.pinned) {
            section.pinnedItemId = item.id
        } else {
            section.clearPinnedItem()
        }
        activity.toolbarHelper.showMessage(activity.getString(if (item.pinned) StringRes.item_pinned else StringRes.item_unpinned))
    }
    override fun onFailure() {
        activity.toolbarHelper.showError(activity.getString(StringRes.pin_item_error))
    }
}
