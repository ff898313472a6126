package app.feed.holders

import app.feed.item.FeedItemPage
import flipboard.model.FeedItem

/** Holds the information for the carousel of recommended magazines. */
class RecommendedMagazinesItem(
    val franchiseItem: FeedItemPage<FeedItem>,
    val sectionItems: List<SectionItem>
) : PackageItem(
    viewType = ViewTypes.Items.ViewType.RECOMMENDED_MAGAZINES_CARD,
    canBeShared = true,
    isSaveable = true,
    isStoryBoardEligible = true
)
