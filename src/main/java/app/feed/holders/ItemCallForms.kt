/*
 * Extension functions and properties that give the content items' fields the call forms and
 * alternate names the package items and view holders use. Nearly every member returns one existing
 * property unchanged. author() turns a missing name into an empty string instead of null. The
 * title property picks each kind's own title by type check and gives null for any kind not listed.
 */
package app.feed.holders

import app.feed.item.AudioItem
import app.feed.item.BannerListItem
import app.feed.item.ContentItem
import app.feed.item.FeedItemPage
import app.feed.item.GridListItem
import app.feed.item.PostItem
import app.feed.item.SectionCoverItem
import app.feed.item.VideoItem
import app.feed.item.HeaderListItem
import app.feed.item.SectionFeedItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

// The call forms the package items and view holders use for the content items' properties.

/** The section's feed type ("topic", "magazine", ...); the item's own type is always "section". */
fun SectionFeedItem<*>.type(): String? = feedType

fun SectionFeedItem<*>.title(): String = title

/**
 * The image may be null, so rows must handle a section with no image.
 */
fun SectionFeedItem<*>.image(): ValidImage? = image

/** The author's display name, empty when the section has none. */
fun SectionFeedItem<*>.author(): String = authorDisplayName.orEmpty()

fun SectionFeedItem<*>.avatar(): ValidImage? = authorImage

/**
 * linkedSection is non-null, so callers get a link without a null check.
 */
fun SectionFeedItem<*>.sectionLink(): ValidSectionLink = linkedSection

/** The section's follower count. */
fun SectionFeedItem<*>.count(): Int? = followers

/**
 * The id may be null even on a link that passed validation.
 */
fun ValidSectionLink.id(): String? = id

fun GroupHeaderItem.title(): String = title

/**
 * Unlike title(), the subtitle may be null.
 */
fun GroupHeaderItem.subtitle(): String? = subtitle

/** The franchise's link (its footer), opened by "see more". */
fun FeedItemPage<*>.link(): ValidSectionLink? = footer

/** The second text of a header item: its status text. */
val HeaderListItem<*>.text2: String
    get() = statusText

/** The item's title, for the kinds that have one (feed logs). */
val ContentItem<*>.title: String?
    get() = when (this) {
        is PostItem<*> -> title
        is SectionFeedItem<*> -> title
        is SectionCoverItem<*> -> title
        is VideoItem<*> -> title
        is GridListItem<*> -> title
        is BannerListItem<*> -> title
        is AudioItem<*> -> title
        is FeedItemPage<*> -> title
        else -> null
    }

/** The item's number in the feed (its position). */
val ContentItem<*>.number: Int?
    get() = core.positionInFeed

/** The linked section's feed type ("profile", "topic", ...). */
val SectionFeedItem<*>.linkType: String?
    get() = feedType
