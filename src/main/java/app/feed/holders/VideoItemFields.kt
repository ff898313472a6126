package app.feed.holders

import app.feed.item.ContentItem
import app.feed.item.VideoItem as VideoContentItem
import com.flipboard.data.models.ValidImage

// The fields VideoItem reads off the video content item and its image.

/** An image with no url to load is hidden: it counts as no image. */
internal val ValidImage.isHidden: Boolean get() = largestAvailableUrl == null

/** The item's content quality ("high" marks a high-quality item). */
internal val <T> ContentItem<T>.quality: String get() = core.contentQuality

/** The publisher's name: the video's author. */
internal val <T> VideoContentItem<T>.publisherName: String? get() = authorDisplayName
