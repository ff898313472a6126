package app.feed.holders

import flipboard.model.FeedItem
import items.CoverItem

/**
 * Condensed feed header card for a cover item.
 */
class CondensedHeaderCard(coverItem: CoverItem<FeedItem>,
                          private val showAuthorFollowButton: Boolean)
    : CoverPackageItem(FeedAdapter.ViewTypes.ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    private val verified = coverItem.feedItem.verifiedType != null

    fun isVerified() = verified
    fun shouldShowFollowButton() = showAuthorFollowButton
}
