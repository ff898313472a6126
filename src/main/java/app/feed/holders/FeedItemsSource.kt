package app.feed.holders

import app.feed.item.ContentItem
import flipboard.model.FeedItem

/**
 * Source of the [ContentItem]s held by a [PackageItem].
 */
interface FeedItemsSource {
    /**
     * Items contained in the package, in their source order.
     */
    val items: List<ContentItem<FeedItem>>
}
