/*
 * Joins an item's title and source url with a newline, leaving out a blank title or a null url.
 */
package share

import app.feed.item.PostItem
import flipboard.model.FeedItem

/** The text an item is shared with: its title and its link, one a line (as SocialHelper.shareText joins them). */
object ItemShareText {
    @JvmStatic
    fun create(item: PostItem<FeedItem>): String =
        listOfNotNull(item.title.takeIf { it.isNotBlank() }, item.sourceUrl).joinToString("\n")
}
