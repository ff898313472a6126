/*
 * Each alias only renames an app.feed.item class with all its type arguments star-projected. A
 * check such as is AlbumItem is therefore the same check as is BannerListItem<*> and matches any
 * type arguments.
 */
package content

import app.feed.item.BannerListItem
import app.feed.item.GridListItem
import app.feed.item.HeaderListItem
import app.feed.item.NativeAdItem
import app.feed.item.PostItem
import app.feed.item.SectionCoverItem
import app.feed.item.SectionFeedItem
import app.feed.item.VideoItem
import app.feed.item.WrappedFeedListItem

/** The item kinds the item opener dispatches on, under the names it uses for the feed item model. */
typealias AdItem = NativeAdItem<*, *>
typealias AlbumItem = BannerListItem<*>
typealias Collection = VideoItem<*>
typealias CommentAd = HeaderListItem<*>
typealias Hosted = SectionFeedItem<*>
typealias RoutedItem = WrappedFeedListItem<*>
typealias TopicDescription = SectionCoverItem<*>
typealias TrackedItem = PostItem<*>
typealias WithFullAd = GridListItem<*>
