/*
 * Read-only extensions that rename fields of the section link, its image and the comment for
 * MentionEditor. Only smallUrl does any work, passing fixed size limits to findUrl; the rest
 * return one field unchanged.
 */
package app.feed.item

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

// The names MentionEditor reads a mention's section link (a user link) and a comment under.

/** The user name the link points at. */
internal val ValidSectionLink.slug: String?
    get() = username

internal val ValidSectionLink.userId: String?
    get() = userID

/** A user link's title is the user's display name. */
internal val ValidSectionLink.userDisplayName: String?
    get() = title

/**
 * This returns imageURL as it is, with no choice of size, unlike smallUrl below.
 */
internal val ValidSectionLink.imageUrlSmall: String?
    get() = imageURL

/**
 * This returns the link's image object, which may be null.
 */
internal val ValidSectionLink.thumbnailImage: ValidImage?
    get() = image

/** The smallest of the image's sized urls. */
internal val ValidImage.smallUrl: String?
    get() = findUrl(1, 1, 210f, 210f)

/** The comment's text. */
internal val Commentary.message: String?
    get() = text
