/*
 * Adapts a status entry with an optional embedded content item into a package item. Factory picks
 * the view type, and the display fields are computed once at construction.
 */
package app.feed.holders

import app.feed.holders.FeedAdapter.ViewTypes.ViewType
import com.flipboard.data.models.ValidSectionLink
import app.feed.item.ContentItem
import app.feed.item.HeaderListItem
import app.feed.item.SectionFeedItem
import flipboard.model.FeedItem
import app.settings2.FeatureFlagsFragment

/**
 * Without a content item, the status itself serves as the package's content.
 */
internal class StatusPackageItem(val statusItem: HeaderListItem<FeedItem>, contentItem: ContentItem<FeedItem>?, size: ContentItem.ItemSize, private val number: Int?, isInGroup: Boolean) : ContentPackageItem<ContentItem<FeedItem>>(
        get(size, contentItem), contentItem ?: statusItem, isInGroup) {
    val embeddedItem: EmbeddedItem? = contentItem?.let { EmbeddedItem(it) }
    val text: String? = statusItem.text
    /**
     * A number of 3 gives the label "3."; null gives no label.
     */
    val numberLabel: String? = number?.let { "$it." }
    val sectionLinks: List<ValidSectionLink> = statusItem.sectionLinks

    companion object Factory {

        /**
         * The compose flag only applies to status items, section content comes next, and then size
         * decides. Undefined falls back to FeedAdapter.defaultItemSize, and only Small maps to
         * ITEM_STATUS_SMALL.
         */
        fun get(size: ContentItem.ItemSize, contentItem: ContentItem<FeedItem>?): ViewType {
            val isStatusItem = contentItem == null || contentItem is HeaderListItem<*>

            if (isStatusItem && FeatureFlagsFragment.isComposeStatusEnabled()) {
                return ViewType.ITEM_STATUS_COMPOSE
            } else if (contentItem is SectionFeedItem<*>) {
                return ViewType.ITEM_STATUS_SECTION
            }

            val resolvedSize = if (size == ContentItem.ItemSize.Undefined) FeedAdapter.defaultItemSize else size

            return when (resolvedSize) {
                ContentItem.ItemSize.Small -> ViewType.ITEM_STATUS_SMALL
                else -> ViewType.ITEM_STATUS_MEDIUM
            }
        }

    }
}
