package app.feed.holders

import app.feed.item.ContentItem
import flipboard.model.FeedItem

/**
 * Stands in the feed for a content row that was hidden (the item or its source was muted); it keeps
 * the row it replaces so that [FeedAdapter.restoreHiddenItems] can put it back.
 */
class HiddenItem(
    private val original: ContentPackageItem<ContentItem<FeedItem>>,
    val index: Int
) : PackageItem(FeedAdapter.ViewTypes.ViewType.HIDDEN_ITEM, original.fullPage, true, true) {
    /** The row this placeholder replaces. */
    fun original(): ContentPackageItem<ContentItem<FeedItem>> = original
}
