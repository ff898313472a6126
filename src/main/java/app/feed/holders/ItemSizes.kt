/*
 * Size resolution shared by the item holders. resolveItemSize only forwards to resolveSize, so
 * both names always give the same answer.
 */
package app.feed.holders

import app.feed.FullBleedImageChecker
import app.feed.item.ContentItem
import app.feed.item.ContentItem.ItemSize
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

/**
 * The size an item is shown at: Undefined becomes the adapter's default size, and full page is
 * kept only when the image can fill the parent (full bleed); otherwise the item is shown large.
 */
fun resolveSize(item: ContentItem<FeedItem>, image: ValidImage?, size: ItemSize, parentWidth: Int, parentHeight: Int): ItemSize {
    // The default is applied before the full-page test, so a default of FullPage is checked the
    // same way as an explicit request.
    val requested = if (size == ItemSize.Undefined) FeedAdapter.defaultItemSize else size
    // Example: an explicit FullPage whose image fails the full-bleed check for a 1080x1920 parent
    // resolves to Large. Small, Medium and other sizes are returned unchanged without running the
    // check.
    return if (requested == ItemSize.FullPage && !FullBleedImageChecker.isFullBleedImage(item, image, parentWidth, parentHeight)) {
        ItemSize.Large
    } else {
        requested
    }
}

/** [resolveSize] under the name the image items use. */
fun resolveItemSize(item: ContentItem<FeedItem>, image: ValidImage?, size: ItemSize, parentWidth: Int, parentHeight: Int): ItemSize =
    resolveSize(item, image, size, parentWidth, parentHeight)
