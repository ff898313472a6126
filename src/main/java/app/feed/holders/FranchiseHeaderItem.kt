/*
 * Wraps a franchise feed page as a group header item and exposes its title, a one-line description
 * and the page itself.
 */
package app.feed.holders

import app.feed.item.FeedItemPage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

class GroupHeaderItem(franchiseItem: FeedItemPage<FeedItem>) :
    PackageItem(FeedAdapter.ViewTypes.ViewType.GROUP_HEADER, false, true, false) {

    val title: String = franchiseItem.title.orEmpty()
    /**
     * Every run of line breaks becomes one space, so "A\r\n\r\nB" becomes "A B".
     */
    val subtitle = franchiseItem.description?.replace("\\R+".toRegex(), " ")
    private val sectionLink: ValidSectionLink? = franchiseItem.sectionLink2
    val franchiseItem: FeedItemPage<FeedItem> = franchiseItem
}
