package app.feed.holders

import app.feed.item.FeedItemPage
import flipboard.model.FeedItem

/** Holds the information for the carousel of recommended topics. */
class RecommendedTopicsItem(
    val franchiseItem: FeedItemPage<FeedItem>,
    private val sectionItems: List<SectionItem>
) : PackageItem(
    viewType = FeedAdapter.ViewTypes.ViewType.RECOMMENDED_TOPICS_CARD,
    fullPage = true,
    showTopDivider = true,
    showBottomDivider = true
)
