/*
 * Wraps post, audio, link and banner-list content items as sized feed cards. It picks up to three
 * images, resolves the final size from the first image and the parent dimensions, and maps that
 * size to a view type. Title, byline, section link and section title are extracted once per item
 * type at construction. Any other item type makes construction throw IllegalStateException.
 */
package app.feed.holders

import app.util.nullIfBlank
import app.util.nullIfEmpty
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import app.feed.item.AudioItem
import app.feed.item.BannerListItem
import app.feed.item.ContentItem
import app.feed.item.VideoItem as LinkItem
import app.feed.item.PostItem

/**
 * ContentPackageItem wrapper for content items.
 */
class GenericPackageItem(item: ContentItem<FeedItem>,
                   size: ContentItem.ItemSize,
                   number: Int?,
                   isInGroup: Boolean,
                   parentWidth: Int,
                   parentHeight: Int,
                   images: List<ValidImage>? = item.pickImages(),
                   resolvedSize: ContentItem.ItemSize = resolveSize(
                       item,
                       images?.firstOrNull(),
                       size,
                       parentWidth,
                       parentHeight)
) : ContentPackageItem<ContentItem<FeedItem>>(
        toCardSize(resolvedSize),
        item,
        isInGroup,
        resolvedSize == ContentItem.ItemSize.FullPage
) {
    /**
     * Like byline and title below, this throws during construction for unsupported item types, so
     * an instance always holds one of the four kinds.
     */
    private val sectionLink = when (item) {
        is PostItem -> item.sectionLink
        is AudioItem<*> -> item.sectionLink
        is LinkItem -> item.sectionLink
        is BannerListItem -> item.sectionLink
        else -> throw IllegalStateException("Invalid item type for ${this::class.java.simpleName}")
    }
    private val byline: String? = when (item) {
        is PostItem -> item.byline
        is AudioItem<*> -> item.byline
        is LinkItem -> null
        is BannerListItem -> item.byline
        else -> throw IllegalStateException("Invalid item type for ${this::class.java.simpleName}")
    }
    private val number: Int? = number
    /**
     * Uses the link's display name unless it is null or blank, and otherwise the item's own
     * section title, also treated as absent when blank.
     */
    private val sectionTitle = sectionLink?.displayName?.nullIfBlank() ?: item.sectionTitle?.nullIfBlank()
    private val images: List<ValidImage>? = images

    private val title = when (item) {
        is PostItem -> item.title
        is AudioItem<*> -> listOf(item.firstPart, item.secondPart).joinToString(" - ")
        is LinkItem -> item.title
        is BannerListItem -> item.title
        else -> throw IllegalStateException("Invalid item type for ${this::class.java.simpleName}")
    }
    private var selected: Boolean = false
    /**
     * Only the exact imageQuality value "high" counts as high resolution.
     */
    private val highRes = item.imageQuality == "high"

    override var isSelected: Boolean
        get() = selected
        set(selected) {
            this.selected = selected
        }

    fun getSectionLink(): ValidSectionLink? = sectionLink

    fun getByline(): String? = byline

    fun getImages(): List<ValidImage>? = images

    fun getNumber(): Int? = number

    /**
     * The section link's display name if available, or the item's section title if not.
     */
    fun getSectionTitle(): String? = sectionTitle

    fun getTitle(): String? = title
    fun isHighRes(): Boolean = highRes

    companion object CardHelper {

        /**
         * Translates the resolved item size into the adapter view type; any size besides the four
         * handled, such as an undefined one, throws.
         */
        fun toCardSize(size: ContentItem.ItemSize): FeedAdapter.ViewTypes.ViewType = when (size) {
            ContentItem.ItemSize.Small ->
                FeedAdapter.ViewTypes.ViewType.ITEM_POST_SMALL
            ContentItem.ItemSize.Medium -> FeedAdapter.ViewTypes.ViewType.ITEM_POST_MEDIUM
            ContentItem.ItemSize.Large -> FeedAdapter.ViewTypes.ViewType.ITEM_POST_LARGE
            ContentItem.ItemSize.FullPage -> FeedAdapter.ViewTypes.ViewType.ITEM_POST_FULL_PAGE
            else -> throw IllegalStateException("Undefined size not handled!")
        }

        /**
         * Posts keep at most their first three images, and an empty result becomes null. Audio
         * contributes its single image. Links contribute their image unless it is a placeholder.
         * Banner lists keep at most three images and may return an empty list rather than null.
         */
        private fun ContentItem<FeedItem>.pickImages(): List<ValidImage>? = when (this) {
            is PostItem -> images?.take(3)?.nullIfEmpty()
            is AudioItem<*> -> image?.let { listOf(it) }
            is LinkItem -> image?.takeUnless(ValidImage::isPlaceholder)?.let { listOf(it) }
            is BannerListItem -> images.take(3)
            else -> throw IllegalStateException("Invalid item type for ${GenericPackageItem::class.java.simpleName}")
        }
    }
}
