/*
 * Maps one ContentItem to the PackageItem a feed view holder renders, or to null when nothing
 * should be shown. Wrapped items are unwrapped first. Checks then run in a fixed order:
 * recommended pages, section covers, items with a status outside a grid, and finally a dispatch on
 * the item's own type. Unknown types are reported and yield null instead of throwing.
 */
package app.feed.holders

import app.feed.item.AudioItem
import app.feed.item.BannerListItem
import app.feed.item.PostItem as CardListItem
import app.feed.item.ContentItem
import app.feed.item.SectionCoverItem
import app.feed.item.FeedItemPage
import app.feed.item.GridListItem
import app.feed.item.HeaderListItem
import app.feed.item.SectionFeedItem
import app.feed.item.VideoItem as VideoListItem
import app.feed.item.WrappedFeedListItem
import app.feed.recordExceptionWithDefaults
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section

object PackageItemFactory {

    /** Create a PackageItem based on a ContentItem. */
    fun create(
        size: ContentItem.ItemSize,
        validItem: ContentItem<FeedItem>,
        section: Section,
        parentSection: Section?,
        nglFeedConfig: NglFeedConfig?,
        width: Int,
        height: Int,
        groupItem: FeedItemPage<FeedItem>?,
        number: Int?,
        shouldSuppressMagazineSectionCoverImage: Boolean
    ): PackageItem? {
        // Everything below inspects the referenced item, not the wrapper.
        val rawItem = if (validItem is WrappedFeedListItem) validItem.refersTo else validItem
        val isGridItem = groupItem != null
        val firstItemInGrid = isGridItem
        val bundle = rawItem.status
        if (rawItem is FeedItemPage<FeedItem> && rawItem.isRecommended) {
            @Suppress("UNCHECKED_CAST") // It's actually still an ItemList of FeedItem
            val sections = rawItem.items.filterIsInstance<SectionFeedItem<FeedItem>>().filterNot {
                // Sections the user already follows are dropped. A slug with no matching section
                // counts as not followed and is kept.
                FlipboardManager.instance.currentUser
                    .findSection(it.sectionSlug)?.isFollowed ?: false
            }.map { SectionItem(it, false) }
            if (sections.isNotEmpty()) {
                // Only the two known group types map to an item. Any other type, or an empty list
                // after filtering, returns null.
                return when(rawItem.groupType) {
                    "recommendedTopics" -> RecommendedTopicsItem(rawItem, sections)
                    "recommendedMagazines" -> RecommendedMagazinesItem(rawItem, sections)
                    else -> null
                }
            }
            return null
        }
        if (rawItem is SectionCoverItem) {
            return when {
                // Branch order matters here: a dynamic today section wins even if it is a bundle
                // or has a config.
                section.isDynamicToday -> FullPageCoverPackage(rawItem)
                !section.isBundle && nglFeedConfig == null -> {
                    CoverPackage(rawItem, shouldSuppressMagazineSectionCoverImage)
                }
                else -> {
                    // Only bundles shown while the user's readFlag is false are marked as
                    // followed.
                    val followed = section.isBundle &&
                            !FlipboardManager.instance.currentUser.readFlag
                    // Top-level sections get the full header, with brackets shown unless the
                    // config hides them. Nested sections get the condensed card.
                    if (parentSection == null) {
                        FeedHeaderItem(rawItem, followed, nglFeedConfig?.hideHeaderBrackets ?: false)
                    } else {
                        CondensedHeaderCard(rawItem, followed)
                    }
                }
            }
        }
        // Grid items that have a status skip this and fall through to the type dispatch.
        if (!isGridItem && bundle != null) {
            return StatusPackageItem(bundle, rawItem, size, number, firstItemInGrid)
        }
        return when (rawItem) {
            is SectionFeedItem -> {
                // For example, a storyboard section at any size other than Small or Medium becomes
                // a StoryboardItem.
                val featured = rawItem.isStoryboardSection &&
                        size != ContentItem.ItemSize.Small && size != ContentItem.ItemSize.Medium
                if (featured) {
                    StoryboardItem(rawItem, firstItemInGrid)
                } else {
                    SectionItem(rawItem, firstItemInGrid)
                }
            }
            is HeaderListItem -> {
                // The item's own style wins, and the group's style is used only when the item's
                // style is null.
                val statusText = rawItem.style ?: groupItem?.style
                if (statusText == "intro") {
                    IntroPackage(rawItem)
                } else {
                    StatusPackageItem(rawItem, null, size, number, firstItemInGrid)
                }
            }
            is GridListItem ->
                ImageItem(rawItem, size, firstItemInGrid, width, height)
            is VideoListItem -> VideoItem(rawItem, size, firstItemInGrid)
            is AudioItem, is BannerListItem, is CardListItem ->
                GenericPackageItem(
                    rawItem, size, number, firstItemInGrid,
                    width, height)
            else -> {
                // The problem is reported rather than thrown, and the caller receives null for
                // this item.
                recordExceptionWithDefaults(
                    IllegalArgumentException("Couldn't create package item for item of type ${rawItem.javaClass}")
                )
                null
            }
        }
    }
}
