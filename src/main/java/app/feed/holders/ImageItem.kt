/*
 * Wraps a grid list feed item as a package item for an image card and copies its image, title,
 * link, description and fallback text into fields that the view holder reads. The constructor
 * first resolves the requested size through resolveItemSize against the image and the parent's
 * bounds. It then uses that resolved size both to pick the adapter view type and to flag the item
 * as full page.
 */
package app.feed.holders

import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import app.feed.item.ContentItem
import app.feed.item.GridListItem

class ImageItem(
        item: GridListItem<FeedItem>,
        size: ContentItem.ItemSize,
        isInGroup: Boolean,
        parentWidth: Int,
        parentHeight: Int,
        val image: ValidImage = item.image,
        // The requested size adjusted to the image and the parent's bounds
        resolvedSize: ContentItem.ItemSize = resolveItemSize(item, image, size, parentWidth, parentHeight)) :
        ContentPackageItem<GridListItem<FeedItem>>(
                ViewTypeMapper.toViewType(resolvedSize),
                item,
                isInGroup,
                resolvedSize == ContentItem.ItemSize.FullPage) {
    val title = item.title
    val sectionLink = item.sectionLink
    val description = item.description
    val fallbackText = item.fallbackText

    /**
     * Small, Medium and Large all share the regular image view type, and FullPage gets its own;
     * any other resolved size throws, which fails construction of the item.
     */
    companion object ViewTypeMapper {
        fun toViewType(size: ContentItem.ItemSize): FeedAdapter.ViewTypes.ViewType {
            return when (size) {
                ContentItem.ItemSize.Small, ContentItem.ItemSize.Medium, ContentItem.ItemSize.Large -> FeedAdapter.ViewTypes.ViewType.ITEM_IMAGE
                ContentItem.ItemSize.FullPage -> FeedAdapter.ViewTypes.ViewType.ITEM_IMAGE_FULL_PAGE
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
