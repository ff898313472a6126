/*
 * Header card for a cover item in the condensed feed layout that records whether the author is
 * verified and whether to show the author follow button.
 */
package app.feed.holders

import flipboard.model.FeedItem
import app.feed.item.SectionCoverItem

/**
 * Condensed feed header card for a cover item.
 */
class CondensedHeaderCard(coverItem: SectionCoverItem<FeedItem>,
                          private val showAuthorFollowButton: Boolean)
    : CoverPackageItem(FeedAdapter.ViewTypes.ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    /**
     * Counts as verified when the cover data has any verifiedType at all; computed once at
     * construction.
     */
    private val verified = coverItem.data.verifiedType != null

    fun isVerified() = verified
    fun shouldShowFollowButton() = showAuthorFollowButton
}
