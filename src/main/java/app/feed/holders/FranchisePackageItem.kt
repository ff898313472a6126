/*
 * Feed row for a single franchise entry, pairing the franchise page with the gateway item it leads
 * to.
 */
package app.feed.holders

import app.feed.item.ContentItem
import app.feed.item.FeedItemPage

import flipboard.model.FeedItem

class FranchiseSingleItem(franchiseItem: FeedItemPage<FeedItem>, val gatewayItem: ContentItem<FeedItem>)
    : ContentPackageItem<FeedItemPage<FeedItem>>(FeedAdapter.ViewTypes.ViewType.FRANCHISE_SINGLE, franchiseItem, false, false) {

    val franchiseTitle: String = franchiseItem.title.orEmpty()
}
