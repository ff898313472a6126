package app.feed.holders

import app.feed.item.FeedItemPage
import flipboard.model.FeedItem

/** Holds the information for the carousel of recommended magazines. */
class RecommendedMagazinesItem(
    val franchiseItem: FeedItemPage<FeedItem>,
    val sectionItems: List<SectionItem>
) : PackageItem(
    viewType = FeedAdapter.ViewTypes.ViewType.RECOMMENDED_MAGAZINES_CARD,
    fullPage = true,
    showTopDivider = true,
    showBottomDivider = true
)
