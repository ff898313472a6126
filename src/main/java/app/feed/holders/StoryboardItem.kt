/*
 * Every field is read once, when the item is built, from the wrapped section item, so later
 * changes to that item are not reflected here.
 */
package app.feed.holders

import app.feed.item.SectionFeedItem
import flipboard.model.FeedItem
import flipboard.model.Image

/**
 * A featured section shown as a storyboard tile. A tile inside a group uses the overlay style,
 * which is also how its item is converted when tapped.
 */
class StoryboardItem(item: SectionFeedItem<FeedItem>, isInGroup: Boolean) :
    ContentPackageItem<SectionFeedItem<FeedItem>>(FeedAdapter.ViewTypes.ViewType.ITEM_SECTION_STORYBOARD, item, isInGroup) {
    val feedItem: FeedItem = item.data

    /**
     * This only copies the constructor flag, which is also passed to the superclass.
     */
    val useOverlay: Boolean = isInGroup

    /**
     * This is null when the feed item has no section or the section has no tile image.
     */
    val sectionImage: Image? = feedItem.section?.tileImage
}
