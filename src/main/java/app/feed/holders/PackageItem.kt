package app.feed.holders

import app.feed.holders.FeedAdapter.ViewTypes.ViewType

/**
 * A PackageItem is the object that is consumed by the view holders in the feed.
 *
 * All view types available to the adapter are defined in [FeedAdapter.ViewTypes].
 */
sealed class PackageItem(
    val viewType: ViewType,
    val fullPage: Boolean,
    val showTopDivider: Boolean,
    val showBottomDivider: Boolean
)
