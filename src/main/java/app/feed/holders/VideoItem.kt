/*
 * Adapts a video content item into a feed package item. It picks the small or medium video view
 * type from the requested size and exposes the image, title, quality flag, section link and byline
 * name that the video view holder reads.
 */
package app.feed.holders

import app.feed.item.ContentItem.ItemSize
import app.model.ContentItem2
import app.util.nullIfBlank
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

class VideoItem(item: ContentItem2<FeedItem>, size: ItemSize, isInGroup: Boolean) :
    ContentPackageItem<ContentItem2<FeedItem>>(
        viewTypeForSize(
            size
        ), item, isInGroup, false
    ) {

    /**
     * This is null rather than empty when the image is missing or hidden, and otherwise a
     * one-element list.
     */
    val images: List<ValidImage>? = item.image?.let{ image -> if (!image.isHidden) image else null }?.let { listOf(it) }

    val title: String? = item.title

    val highQuality = item.quality == "high"

    val sectionLink = item.sectionLink

    /**
     * Prefers the section link's title, then the publisher name, with blank strings falling
     * through. For example, a title of " " and a publisher of "News" gives "News".
     */
    val linkName = sectionLink?.title?.nullIfBlank() ?: item.publisherName?.nullIfBlank()

    companion object {

        // Undefined is first replaced by the adapter's default size, so the throwing branch runs
        // only when that default is itself Undefined.
        private fun viewTypeForSize(size: ItemSize): FeedAdapter.ViewTypes.ViewType {
            val hintSize = when (size) {
                ItemSize.Undefined -> FeedAdapter.defaultItemSize
                else -> size
            }

            return when (hintSize) {
                ItemSize.Small -> FeedAdapter.ViewTypes.ViewType.ITEM_VIDEO_SMALL
                ItemSize.Medium, ItemSize.Large, ItemSize.FullPage -> FeedAdapter.ViewTypes.ViewType.ITEM_VIDEO_MEDIUM
                ItemSize.Undefined -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }

}
