/*
 * Extension names that the video info row uses for the action bar binding, a video item's
 * publisher link and author name, a feed item's price, and text linking, each forwarding to one
 * existing member.
 */
package flipboard.activities

import android.graphics.Typeface
import app.feed.holders.ActionBarViewHolder
import app.feed.item.ContentItem
import app.feed.item.VideoItem
import app.feed.linkifyText
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

// The forms the video info row calls the video item and its helpers by.

/** Binds the action bar to a video item of the feed ([ActionBarViewHolder.bindPackageItem]). */
internal fun ActionBarViewHolder.bind(item: ContentItem<FeedItem>) = bindPackageItem(item)

/** The publisher's section of a video. */
internal val VideoItem<*>.link: ValidSectionLink? get() = publisherLink

/** The YouTube channel shown in a YouTube video's byline: its author's name. */
internal val VideoItem<*>.showAttribution: String? get() = authorDisplayName

/**
 * Declared on a nullable receiver, so callers need no null check; a null item gives a null price.
 */
internal fun FeedItem?.getItemPrice(): String? = this?.itemPrice

/** [linkifyText] with the text as its first argument. */
internal fun linkifyText(
    text: CharSequence,
    links: List<ValidSectionLink>?,
    color: Int,
    typeface: Typeface?,
    includeAllLinks: Boolean,
    onClickLink: ((ValidSectionLink) -> Unit)?
): CharSequence = text.linkifyText(links, color, typeface, includeAllLinks, onClickLink)
