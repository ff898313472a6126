/*
 * Defines two cover header packages over CoverPackageItem, each with its own fixed view type. The
 * magazine cover adds accessors for its fields, and the Today cover copies the description when it
 * is constructed.
 */
package app.feed.holders

import app.feed.item.SectionCoverItem
import flipboard.model.FeedItem

/**
 * The magazine cover at the top of a magazine feed. [isHidden] hides the cover image (a magazine
 * section whose cover image is suppressed); title and subtitle still show.
 */
class CoverPackage(coverItem: SectionCoverItem<FeedItem>, val isHidden: Boolean) :
    CoverPackageItem(FeedAdapter.ViewTypes.ViewType.FEED_HEADER_MAGAZINE, coverItem) {
    fun coverItem() = coverItem

    /**
     * Null when there is no cover image or it has no largest URL.
     */
    fun imageUrl(): String? = coverImage?.largestUrl

    fun title() = coverTitle

    fun subtitle() = coverSubtitle
}

/** The full-page header of the dynamic Today section: its cover with the description under it. */
class FullPageCoverPackage(coverItem: SectionCoverItem<FeedItem>) :
    CoverPackageItem(FeedAdapter.ViewTypes.ViewType.FEED_HEADER_TODAY, coverItem) {
    val description: String? = coverItem.description
}
