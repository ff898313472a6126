/*
 * Turns a feed item into an author section link, keyed by a remote id built from the item's author
 * username or, failing that, its user id; an item with neither gets no link.
 */
package app.feed

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section

object AuthorSectionLinks {

    private fun getAuthorSectionKey(item: FeedItem): String? {
        val authorUsername = item.authorUsername
        val authorUserId = item.userid

        // Username wins when both are set, so such an item gets the username-based key; null here
        // makes toSectionLink return null.
        return when {
            authorUsername != null -> Section.FACTORY.usernameRemoteId(authorUsername)
            authorUserId != null -> Section.FACTORY.userRemoteId(authorUserId)
            else -> null
        }
    }

    fun toSectionLink(item: FeedItem): ValidSectionLink? {
        val key = getAuthorSectionKey(item)
        if (key == null) return null
        return ValidSectionLink(
            key,
            "author",
            item.feedType,
            item.title,
            item.description,
            item.authorImage?.toValidImage(),
            service = item.service,
            isPrivate = item._private,
            authorDisplayName = item.authorDisplayName,
        )
    }
}
