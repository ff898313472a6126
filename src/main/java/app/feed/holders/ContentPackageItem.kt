package app.feed.holders

import app.feed.item.ContentItem

import flipboard.model.FeedItem

/**
 * Content that we display in the feed.
 */
abstract class ContentPackageItem<out T : ContentItem<FeedItem>>(viewType: FeedAdapter.ViewTypes.ViewType,
                                                                 val item: T,
                                                                 private val inGroup: Boolean,
                                                                 isFullPage: Boolean = false) :
        PackageItem(viewType, isFullPage, true, true), FlagProvider, Selectable {
    /**
     * Starts unhighlighted for every new item.
     */
    override open var isSelected = false
    /**
     * Only items placed in a group report themselves as enabled.
     */
    override fun isEnabled(): Boolean = inGroup

    /** Whether the item sits in a group (the same flag as [isEnabled]). */
    val isInGroup: Boolean get() = inGroup

    /** The content item this row shows. */
    fun contentItem(): T = item
}
