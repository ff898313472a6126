package app.feed.holders

/**
 * The profile header at the top of a user's own feed. Like the community header it holds no data:
 * the view holder binds the section itself.
 */
class ProfileFeedHeaderItem : PackageItem(FeedAdapter.ViewTypes.ViewType.FEED_HEADER_PROFILE, false, false, false), PackageMarker
