/*
 * Wraps a section cover item as a package item with the FEED_HEADER_PACKAGE view type, and carries
 * two display flags that callers read back through plain getters.
 */
package app.feed.holders

import app.feed.holders.FeedAdapter.ViewTypes.ViewType
import app.feed.item.SectionCoverItem
import flipboard.model.FeedItem

class FeedHeaderItem(coverItem: SectionCoverItem<FeedItem>, private val showAuthorFollowButton: Boolean, private val hideBrackets: Boolean) : CoverPackageItem(ViewType.FEED_HEADER_PACKAGE, coverItem) {

    fun shouldHideBrackets(): Boolean {
        return hideBrackets
    }

    fun showAuthorFollowButton(): Boolean {
        return showAuthorFollowButton
    }
}
