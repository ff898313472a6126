package app.feed

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

object FeedItemHelper {
    /**
     * Returns the item an activity item refers to, or the item itself if there is none.
     */
    fun FeedItem.unwrapActivityItem(): FeedItem = if (isActivityItem) refersTo ?: this else this

    /** The same, called with the item as argument. */
    @JvmName("unwrapActivityItemOf")
    fun unwrapActivityItem(item: FeedItem): FeedItem = item.unwrapActivityItem()

    /**
     * Short cut method for getting the section from a [FeedItem].
     */
    fun FeedItem.toSection(): Section? = section?.run {
        // Passing false to the last argument alongside the section's own remote id, type, title,
        // service and image keeps lookup and creation in one call; a missing section yields null.
        FlipboardManager.instance.currentUser.findOrCreateSection(remoteid, feedType, title, service, image, false)
    }
}
