package app.feed.holders

import app.feed.holders.FeedAdapter.Companion.ViewType
import content.CoverItem
import flipboard.model.FeedItem

/**
 * Cover package for the feed header; carries two display flags read by its view holder.
 */
class FeedHeaderItem(coverItem: CoverItem<FeedItem>, private val showAuthorFollowButton: Boolean, private val hideBrackets: Boolean) : CoverPackageItem(ViewType.FEED_HEADER_PACKAGE, coverItem) {

    fun shouldHideBrackets(): Boolean {
        return hideBrackets
    }

    fun showAuthorFollowButton(): Boolean {
        return showAuthorFollowButton
    }
}
