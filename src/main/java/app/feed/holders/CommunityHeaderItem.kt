/*
 * Declares the community feed header as a package marker item with its own view type.
 */
package app.feed.holders

class CommunityFeedHeaderItem : PackageItem(FeedAdapter.ViewTypes.ViewType.FEED_HEADER_COMMUNITY, false, false, false), PackageMarker
