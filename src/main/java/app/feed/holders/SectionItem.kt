/*
 * Holds a section link as a selectable feed item, copying its image, title, author, avatar, link
 * and count once at construction so views read plain fields.
 */
package app.feed.holders

import app.feed.prefixWithHashmark
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import app.feed.item.SectionFeedItem

class SectionItem(item: SectionFeedItem<FeedItem>, isInGroup: Boolean) :
        ContentPackageItem<SectionFeedItem<FeedItem>>(
            ViewType.ITEM_SECTION,
            item,
            isInGroup
        ) {

    val image: ValidImage? = item.image()
    /**
     * Topic sections get a hashmark prefix on the title; every other type keeps the title as
     * given.
     */
    val title: CharSequence = if (item.type() == "topic") item.title().prefixWithHashmark() else item.title()
    val author: String = item.author()
    val avatar: ValidImage? = item.avatar()
    val sectionLink: ValidSectionLink = item.sectionLink()
    val sectionLinkId = sectionLink.id()
    val count: Int? = item.count()
    private var selected: Boolean = false

    override var isSelected: Boolean
        get() = selected
        set(selected) {
            this.selected = selected
        }

}
