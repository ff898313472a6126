/*
 * Adapts one feed content item for an embedded card by checking its concrete type and deriving the
 * image, title, author, video duration and badge flags. Every value is computed once, when the
 * object is constructed. The two getters at the end return those stored values.
 */
package app.feed.holders

import android.text.format.DateUtils
import app.feed.item.AudioItem
import app.feed.item.BannerListItem
import app.feed.item.ContentItem
import app.feed.item.GridListItem
import app.feed.item.HeaderListItem
import app.feed.item.LinkedItem
import app.feed.item.PostItem
import app.feed.item.SectionFeedItem
import app.feed.item.VideoItem
import app.feed.item.YoutubeItem
import app.feed.isPremiumSectionId
import app.feed.prefixWithHashmark
import app.util.nullIfBlank
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

class EmbeddedItem(val item: ContentItem<FeedItem>) {
    /**
     * Posts and banners keep their largest image by pixel area, so 800x600 (480000) wins over
     * 1000x400 (400000); an empty image list gives null.
     */
    val image: ValidImage? = when (item) {
        is PostItem<*> -> item.images?.maxByOrNull { it.originalWidth * it.originalHeight }
        is AudioItem<*> -> item.albumArtImage
        is VideoItem<*> -> item.image
        is BannerListItem<*> -> item.images.maxByOrNull { it.originalWidth * it.originalHeight }
        is GridListItem<*> -> item.image
        is SectionFeedItem<*> -> item.image
        else -> null
    }

    val isVideo = item is VideoItem<*>
    /**
     * The duration is formatted as elapsed seconds, so 125 becomes "02:05"; it is null for
     * non-video items or when no duration is set.
     */
    val duration = (item as? VideoItem<*>)?.duration?.toLong()?.let(DateUtils::formatElapsedTime)
    /**
     * Topic section feeds get a hash mark prefix; audio titles are built as "artist - title".
     */
    val title = when (item) {
        is PostItem<*> -> item.title
        is AudioItem<*> -> listOf(item.artist, item.title).joinToString(" - ")
        is VideoItem<*> -> item.title
        is BannerListItem<*> -> item.title
        is GridListItem<*> -> item.title
        is HeaderListItem<*> -> item.statusText
        is SectionFeedItem<*> -> if (item.feedType == "topic") item.title.prefixWithHashmark() else item.title
        else -> null
    }

    val sectionLink = (item as? LinkedItem)?.authorSectionLink
    val avatarImage = (item as? SectionFeedItem<*>)?.authorImage
    /**
     * Section feeds and YouTube items use their display name; other types use the author section
     * title, then the item name, and treat blank strings as missing.
     */
    val author = when (item) {
        is SectionFeedItem<*> -> item.authorDisplayName
        is YoutubeItem<*> -> item.authorDisplayName
        else -> sectionLink?.title?.nullIfBlank() ?: item.name?.nullIfBlank()
    }

    /**
     * Only the exact text "high" counts.
     */
    val isHighPriority = item.text == "high"

    /**
     * Non-section items are never pinned.
     */
    val isPinned = (item as? SectionFeedItem<*>)?.isStoryboardSection ?: false

    /** A paywalled item: the carousel shows the lock instead of its image. */
    val isLocked = item.hasPaywall()

    /** An item from a premium ("thanks") section gets the premium badge. */
    val isPremium = sectionLink?.remoteId?.isPremiumSectionId() ?: false

    /** The publisher line names the same source as [author]. */
    val sectionTitle: String? get() = author

    /** The image the embedded media view shows: the item's own image. */
    val mediaImage: ValidImage? get() = image
}
