/*
 * Groups content items into one full-page carousel cover with no dividers, wrapping each in an
 * EmbeddedItem and ordering them by image size, largest first. The companion check tells callers
 * which content item kinds may join a carousel, and the mutable selection flag lets the cover be
 * marked as selected.
 */
package app.feed.holders

import app.feed.item.AudioItem
import app.feed.item.BannerListItem
import app.feed.item.ContentItem
import app.feed.item.VideoItem as ContentItem2
import app.feed.item.PostItem as CoverListItem
import app.feed.item.GridListItem
import app.feed.item.HeaderListItem
import app.feed.item.SectionFeedItem
import flipboard.model.FeedItem

/**
 * A [PackageItem] representing a carousel of [ContentItem]s.
 */
class CarouselCoverItem(override val items: List<ContentItem<FeedItem>>) : PackageItem(
    FeedAdapter.ViewTypes.ViewType.ITEM_HOME_CAROUSEL_COVER,
    fullPage = true,
    showTopDivider = false,
    showBottomDivider = false
), PackageMarker, FeedItemsSource, Selectable {

    override var isSelected = false
    /**
     * The sort is stable, so items of equal area, including all imageless ones at zero, keep their
     * order from items.
     */
    val carouselItems: List<EmbeddedItem> = items.map { EmbeddedItem(it) }
        .sortedWith(ImageAreaComparator())


    /** Orders items by descending image area; items without an image count as zero. */
    private class ImageAreaComparator<T> : Comparator<T> {
        override fun compare(item1: T, item2: T): Int {
            // The operands are swapped to sort descending: comparing an item of area 100 with one
            // of 400 gives area1 400 and area2 100, a positive result, so the larger item comes
            // first.
            val area1 = (item2 as EmbeddedItem).image?.run { originalWidth * originalHeight } ?: 0
            val area2 = (item1 as EmbeddedItem).image?.run { originalWidth * originalHeight } ?: 0
            return compareValues(area1, area2)
        }
    }
    
    companion object {
        /**
         * Returns true for exactly seven content item kinds, some imported under aliases; every
         * other subclass returns false.
         */
        fun isCarouselEligible(contentItem: ContentItem<FeedItem>): Boolean =
            contentItem is CoverListItem ||
                contentItem is AudioItem ||
                contentItem is ContentItem2 ||
                contentItem is BannerListItem ||
                contentItem is GridListItem ||
                contentItem is HeaderListItem ||
                contentItem is SectionFeedItem
    }
}
