/*
 * Adapts GenericPackageItem, ContentItem and the related item types to the property names a holder
 * reads. Most getters forward one field. summary chooses its text by the content's type and is
 * null for any other type. hasPublisherBadge is true when the legacy item has a verifiedType set,
 * and isPlaceholder is true when an image has no url to load.
 */
package app.feed.holders

import android.graphics.Typeface
import app.feed.item.AudioItem
import app.feed.item.AuthorItem
import app.feed.item.BannerListItem
import app.feed.item.ContentItem
import app.feed.item.LinkedItem
import app.feed.item.PostItem
import app.feed.item.VideoItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

// The property forms the post holder reads a GenericPackageItem and its content item under.

internal val GenericPackageItem.images: List<ValidImage>? get() = getImages()

/**
 * Forwards getTitle unchanged, nulls included.
 */
internal val GenericPackageItem.title: String? get() = getTitle()

/**
 * Null when the package item has no section link.
 */
internal val GenericPackageItem.link: ValidSectionLink? get() = getSectionLink()

/** The publisher's name in the byline: the section link's name, else the item's section title. */
internal val GenericPackageItem.name: String? get() = getSectionTitle()

/** The item's number in a numbered group, drawn before the title. */
internal val GenericPackageItem.prefix: String? get() = getNumber()?.toString()

/** The text under the title: the post's excerpt or the item's description. */
internal val GenericPackageItem.summary: String?
    get() = when (val content = item) {
        is PostItem -> content.excerpt
        is AudioItem<*> -> content.description
        is BannerListItem -> content.description
        is VideoItem -> content.description
        else -> null
    }

/** A verified publisher gets the badge next to its name. */
internal val GenericPackageItem.hasPublisherBadge: Boolean get() = !item.legacyItem.verifiedType.isNullOrEmpty()

/** The item the content item was made from. */
internal val ContentItem<FeedItem>.item: FeedItem get() = legacyItem

/**
 * The regular typeface, read from the FlipboardManager it is called on.
 */
internal val FlipboardManager.defaultTypeface: Typeface get() = normalTypeface

/** The byline names the author. */
internal val AuthorItem.byline: String? get() = authorDisplayName

/**
 * Gives the same value as attribution and AuthorItem.byline: the author's display name.
 */
internal val LinkedItem.byline: String? get() = authorDisplayName

/** The channel a YouTube video's byline names: its author. */
internal val LinkedItem.attribution: String? get() = authorDisplayName

/**
 * A section link's display name is its title.
 */
internal val ValidSectionLink.displayName: String? get() = title

/** The item's section title: the domain it comes from. */
internal val <T> ContentItem<T>.sectionTitle: String? get() = name

/** The item's content quality ("high" marks a high-resolution item). */
internal val <T> ContentItem<T>.imageQuality: String get() = core.contentQuality

/** An audio item's title line: its artist, then its title (as the embedded item shows it). */
internal val <T> AudioItem<T>.firstPart: String? get() = artist

/**
 * Paired with firstPart: the artist comes first and the title second.
 */
internal val <T> AudioItem<T>.secondPart: String? get() = title

/** An image with no url to load stands in for a missing one. */
internal val ValidImage.isPlaceholder: Boolean get() = largestAvailableUrl == null

/** The service the item comes from. */
internal val <T> ContentItem<T>.service: String? get() = core.service
