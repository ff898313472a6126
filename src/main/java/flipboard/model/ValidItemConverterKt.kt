/*
 * Turns legacy FeedItem records into typed ContentItem models for the feed, returning null
 * whenever a field the target model needs is missing. Entry goes through toValidItem, which
 * converts via toValidItemIgnoringAds and may wrap the result as a native ad. That function
 * dispatches on the item's type string, and every branch first builds a shared ItemCore with
 * getValidCore before reading type-specific fields. Conversion recurses for group children, with
 * isInGroup set to true, and for the item an activity refers to. The feed branch also reaches the
 * current user through the FlipboardManager singleton and may create a section there.
 */
@file:JvmName("ValidItemConverterKt")

package flipboard.model

import app.util.nullIfBlank
import app.util.nullIfEmpty
import flipboard.service.FlipboardManager
import app.feed.recordException
import app.feed.item.AudioItem
import app.feed.item.BannerListItem
import app.feed.item.ContentItem
import app.feed.item.SectionCoverItem
import app.feed.item.FeedItemPage
import app.feed.item.NativeAdItem
import app.feed.item.GridListItem
import app.feed.item.HeaderListItem
import app.feed.item.AuthorCore
import app.feed.item.PostItem
import app.feed.item.PostItemCore
import app.feed.item.SectionFeedItem
import app.feed.item.SimilarPostItem
import app.feed.item.UrlItem
import app.feed.item.UnknownItem
import app.feed.item.ItemCore
import app.feed.item.VideoItem
import app.feed.item.VideoItemRef
import app.feed.item.WrappedFeedListItem
import app.feed.item.YoutubeItem

/**
 * Used by getValidCore when the item carries no contentQuality.
 */
const val CONTENT_QUALITY_DEFAULT = "default"

/**
 * Always returns an AuthorCore, even when every field is null; the section link and image are
 * converted only when present.
 */
fun FeedItem.getAuthor(): AuthorCore = AuthorCore(
        authorDisplayName,
        authorSectionLink?.toValidSectionLink(),
        authorImage?.toValidImage(),
        authorUsername
)

/**
 * Null if any link in the customizer chain is missing.
 */
val FeedItem.displaySize: CustomizationsRenderHints.Size?
    get() = customizer?.customizations?.itemRenderHints?.size

fun FeedItem.getPostItemCore(): PostItemCore<FeedItem>? {
    // The item's own inline image comes first, then images of inline items flagged isImage. For
    // example, an inline image plus two image inline items gives three candidates before
    // toValidImage filtering.
    val images = listOfNotNull(inlineImage) + (inlineItems?.filter { it.isImage }?.mapNotNull { it.image } ?: listOf())
    // A null or blank title makes the whole core null, which in turn makes the post and
    // similar-post branches return null.
    return PostItemCore(
            title = title?.takeIf { !it.isBlank() } ?: return null,
            excerpt = strippedExcerptText,
            ampUrl = sourceAMPURL,
            images = images.mapNotNull { it.toValidImage() },
            videos = inlineItems?.filter { it.isVideo }?.mapNotNull { it.toValidItem() }?.filterIsInstance<VideoItem<FeedItem>>()
    )
}

val FeedItem.style: String?
    get() = customizer?.customizations?.itemRenderHints?.style

/**
 * Every conversion branch depends on this, so an item without an id never converts to anything.
 */
fun FeedItem.getValidCore(isInGroup: Boolean): ItemCore<FeedItem>? {
    // Items without an id cannot be converted
    val itemId = id ?: return null
    // A dateCreated of 0 or below is treated as unknown and stored as null.
    return ItemCore(
            id = itemId,
            positionInFeed = positionInFeed,
            legacyItem = this,
            captionItem = referredByItems
                    ?.firstOrNull()
                    ?.takeIf { it.isStatus }
                    ?.toStatusItem(isInGroup), // only the first referring item is used, and only if it is a status
            isInGroup = isInGroup,
            service = service,
            dateCreated = dateCreated.takeIf { it > 0L },
            contentQuality = contentQuality ?: CONTENT_QUALITY_DEFAULT,
            displaySize = displaySize?.toValidItemSize(),
            sourceDomain = sourceDomain,
            moreStoriesSectionLink = moreStoriesSectionLink?.toValidSectionLink(),
            hasPaywall = paywall
    )
}

/**
 * Convert a status feed item, either as a top-level item, or as the status item of a `ValidItemCore`.
 *
 * 1. Called to convert the first of FeedItem.referredByItems to the `statusItem` field of the `ValidItemCore`
 * 2. Called via `toValidItem` where the feed item has type "status"
 */
fun FeedItem.toStatusItem(isInGroup: Boolean): HeaderListItem<FeedItem>? {
    // A status needs an id and non-blank text; the source URL is optional.
    val core = getValidCore(isInGroup) ?: return null
    val sourceUrl = sourceURL // Optional
    val body = text?.takeIf { !it.isBlank() } ?: return null
    // Section links are filtered one by one, so a null list and an all-invalid list both give an
    // empty list.
    val sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() } ?: listOf()
    val author = getAuthor()
    val style = style
    return HeaderListItem(core, sourceUrl, body, sectionLinks, author, style)
}

/**
 * A converted item is wrapped as a native ad only when the item has a flintAd and the result is a
 * UrlItem. Other results are returned unchanged even when an ad is present. If conversion fails,
 * the ad is dropped with it.
 */
fun FeedItem.toValidItem(isInGroup: Boolean = false): ContentItem<FeedItem>? {
    val ad = flintAd
    val adItem = toValidItemIgnoringAds(isInGroup) ?: return null
    return if (ad != null && adItem is UrlItem) {
        NativeAdItem(
                item = adItem,
                flintAd = ad,
                clickValue = clickValue,
                clickTrackingUrls = clickTrackingUrls ?: listOf())
    } else adItem
}

@Suppress("ComplexMethod")
private fun FeedItem.toValidItemIgnoringAds(isInGroup: Boolean = false): ContentItem<FeedItem>? {
    // Types not matched below fall to the else branch, which records an exception.
    return when (type) {
        "group" -> {
            val core = getValidCore(isInGroup) ?: return null
            // Customization values take precedence over the item's own title, text and render
            // hints.
            val title = customizer?.customizations?.title ?: title
            // Children are converted as grouped items and failing children are dropped. For
            // example, with three children and one failure the page holds two; if none survive,
            // the group is null.
            val items = items?.mapNotNull { it.toValidItem(true) }
                    ?.nullIfEmpty() ?: return null
            val seeAll = detailSectionLink?.toValidSectionLink()
            val showNumber = customizer?.customizations?.itemRenderHints?.numbered ?: false
            val description = customizer?.customizations?.text ?: description
            val style = style
            val layoutStyle = customizer?.customizations?.franchise?.preferredLayoutStyle
            val groupType = groupType
            FeedItemPage(core, title, items, seeAll, showNumber, description, style, layoutStyle, groupType)
        }
        "status" -> toStatusItem(isInGroup)
        "activity" -> {
            val core = getValidCore(isInGroup) ?: return null
            // The referred-to item is converted with the default isInGroup of false, whatever this
            // item's own flag is.
            val wrappedItem = refersTo?.toValidItem() ?: return null
            val author = getAuthor()
            return WrappedFeedListItem(core, author, wrappedItem)
        }

        "image" -> {
            val core = getValidCore(isInGroup) ?: return null
            val sourceUrl = sourceURL ?: return null
            val image = availableImage?.toValidImage() ?: return null
            // Falls back from title to the primary item's plain text, then the stripped excerpt,
            // then the first URL, so the title may still be null.
            val title = title ?: primaryItem.plainText ?: strippedExcerptText ?: urls?.firstOrNull()
            val author = getAuthor()
            val adMetrics = adMetricValues
            return GridListItem(core, sourceUrl, image, title, author, adMetrics)
        }

        "feed" -> {
            val core = getValidCore(isInGroup) ?: return null
            // A missing source URL is replaced by a fixed fallback, while a missing title rejects
            // the item.
            val sourceUrl = sourceURL ?: "https://www.app.example"
            val title = title ?: return null
            // getOrCreateSection on the current user may create a section as a side effect; a null
            // remoteid rejects the item.
            val sectionLink = remoteid?.let { remoteid ->
                FlipboardManager.instance.currentUser.getOrCreateSection(remoteid, feedType, this.title, service, imageUrl, false)
            }?.toValidSectionLink() ?: return null
            return SectionFeedItem(
                    core,
                    sourceUrl,
                    title,
                    sectionLink,
                    feedType,
                    image?.toValidImage(),
                    getAuthor(),
                    isStoryboardSection,
                    section?.followers ?: followers
            )
        }

        "video" -> {
            return toVideoItem(isInGroup)
        }

        "audio" -> {
            // When the item's own audio URL is blank, the first inline item is used if it has one.
            // Otherwise the result is null. Title and artist come from that chosen item, while
            // postedBy, description and art come from this item.
            val audioItem = if (audioURL.isNullOrBlank()) {
                inlineItems?.firstOrNull()?.takeIf { !it.audioURL.isNullOrBlank() }
            } else this
            if (audioItem != null) {
                val core = getValidCore(isInGroup) ?: return null
                val author = getAuthor()
                val audio = audioItem.audioURL ?: return null
                val title = audioItem.strippedTitle?.nullIfBlank()
                val artist = audioItem.artist?.nullIfBlank()
                val postedBy = postedBy?.nullIfBlank()
                val description = description?.nullIfBlank()
                val art = albumArtImage?.toValidImage()
                AudioItem(core, author, audio, title, artist, postedBy, description, art)
            } else {
                null
            }
        }

        "album" -> {
            val core = getValidCore(isInGroup) ?: return null
            val author = getAuthor()
            val title = strippedTitle?.nullIfBlank() ?: return null
            val description = description?.nullIfBlank()
            // Only children flagged isImage with a convertible image count, and an album needs at
            // least one.
            val imageList = items?.filter { it.isImage }?.mapNotNull { it.image?.toValidImage() }
                    ?.nullIfEmpty() ?: return null
            val sourceUrl = sourceURL ?: return null
            BannerListItem(core, author, title, description, imageList, sourceUrl)
        }

        "sectionCover" -> {
            val core = getValidCore(isInGroup) ?: return null
            // The section's remoteid is required, while its tile image is optional.
            val sectionId = section?.remoteid ?: return null
            val title = title ?: return null
            val imageUrl = section?.tileImage?.toValidImage()
            val imageCredit = imageAttribution?.nullIfBlank()
            val description = description
            val author = getAuthor()
            SectionCoverItem(core, sectionId, title, imageUrl, imageCredit, description, author)
        }

        "post" -> {
            val similarItems = similarItems
            // A non-empty similarItems list selects SimilarPostItem; both variants require
            // sourceURL and a post core with a non-blank title.
            if (similarItems != null && similarItems.size > 0) {
                val core = getValidCore(isInGroup) ?: return null
                val sourceUrl = sourceURL ?: return null
                val author = getAuthor()
                val postCore = getPostItemCore() ?: return null
                SimilarPostItem(core, author, postCore, sourceUrl)
            } else {
                val core = getValidCore(isInGroup) ?: return null
                val sourceUrl = sourceURL ?: return null
                val author = getAuthor()
                val postCore = getPostItemCore() ?: return null
                PostItem(core, sourceUrl, author, postCore)
            }
        }

        "section" -> {
            val core = getValidCore(isInGroup) ?: return null
            val sourceUrl = sourceURL ?: "https://www.app.example"
            val title = title ?: return null
            // Unlike the feed branch, the link comes from detailSectionLink, and the feed type and
            // image come from the attached section.
            val sectionLink = detailSectionLink?.toValidSectionLink() ?: return null
            SectionFeedItem(
                    core,
                    sourceUrl,
                    title,
                    sectionLink,
                    section?.feedType,
                    section?.tileImage?.toValidImage(),
                    getAuthor(),
                    isStoryboardSection,
                    section?.followers ?: followers
            )
        }

        else -> {
            val core = getValidCore(isInGroup) ?: return null
            val sourceUrl = sourceURL ?: return null
            // Unknown types are reported but still produce an UnknownItem when an id and source
            // URL exist.
            recordException(IllegalArgumentException("Trying to convert unknown item type: $type"))
            UnknownItem(core, sourceUrl)
        }
    }
}

/**
 * Converts a video item; items from youtube.com get a separate item type.
 */
@Suppress("ComplexMethod")
fun FeedItem.toVideoItem(isInGroup: Boolean): VideoItem<FeedItem>? {
    // Only an exact match of sourceDomain selects the YoutubeItem path; every other domain builds
    // a VideoItemRef.
    return if (sourceDomain == "youtube.com") {
        val core = getValidCore(isInGroup) ?: return null
        val title = title ?: return null
        val description = description
        val image = posterImage?.toValidImage()

        // For items whose service is "youtube", the author is taken from primaryItem instead of
        // this item.
        val author: AuthorCore? = if (service == "youtube") primaryItem.getAuthor() else getAuthor()
        val sourceUrl = sourceURL ?: return null
        YoutubeItem(core, title, description, image, author, sourceUrl)
    } else {
        val core = getValidCore(isInGroup) ?: return null
        val sourceUrl = sourceURL ?: return null
        val title = title ?: return null
        val description = description
        val image = posterImage?.toValidImage()
        val author: AuthorCore? = getAuthor()
        // A duration of 0 or below becomes null.
        val duration = duration.takeIf { it > 0 }
        val videoType = mimeType
        // Prefers the H.264 URL, then the video site URL, then the source URL. An item with none
        // of these is rejected.
        val videoUrl = h264URL ?: videoSiteURL ?: sourceURL ?: return null
        VideoItemRef(core, sourceUrl, title, description, image, author,
                duration, videoType, videoUrl)
    }
}

/**
 * The when has no else, so every Size constant must be listed here for this to compile.
 */
private fun CustomizationsRenderHints.Size.toValidItemSize(): ContentItem.ItemSize {
    return when (this) {
        CustomizationsRenderHints.Size.Small -> ContentItem.ItemSize.Small
        CustomizationsRenderHints.Size.Medium -> ContentItem.ItemSize.Medium
        CustomizationsRenderHints.Size.Large -> ContentItem.ItemSize.Large
    }
}
