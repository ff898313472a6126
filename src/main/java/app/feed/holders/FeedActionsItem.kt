package app.feed.holders

import app.feed.holders.FeedAdapter.ViewTypes.ViewType

/**
 * Package item for the feed actions row.
 */
class FeedActionsItem @JvmOverloads constructor(val isEdition: Boolean = false) : PackageItem(ViewType.FEED_ACTIONS, false, true, false)
