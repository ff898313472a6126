/*
 * Feed package item for a franchise carousel that exposes its child content items and the title
 * and text customized on the franchise header.
 */
package app.feed.holders

import app.feed.item.ContentItem
import app.feed.item.FeedItemPage
import flipboard.model.FeedItem

class FranchiseCarouselItem(
    franchiseItem: FeedItemPage<FeedItem>,
    override val items: List<ContentItem<FeedItem>>
) : PackageItem(FeedAdapter.ViewTypes.ViewType.FRANCHISE_CAROUSEL, false, true, true), FeedItemsSource {

    /**
     * Both title and text are null when the header's source item has no customizer or no
     * customizations.
     */
    val title: String? = franchiseItem.header.sourceItem.getCustomizer()?.getCustomizations()?.getTitle()
    val text: String? = franchiseItem.header.sourceItem.getCustomizer()?.getCustomizations()?.getText()
}
