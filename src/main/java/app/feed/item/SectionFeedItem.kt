/*
 * A "section" URL item describing a linked section by title, feed type, image and follower count;
 * author fields and authorImage both come from the AuthorCore.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

class SectionFeedItem<T>(
        core: ItemCore<T>,
        sourceUrl: String,
        val title: String,
        sectionLink: ValidSectionLink,
        val feedType: String?,
        val image: ValidImage?,
        private val author: AuthorCore,
        val isStoryboardSection: Boolean,
        val followers: Int?
) : UrlItem<T>("section", core, sourceUrl), AuthorItem by author {
    val authorImage: ValidImage?
        get() = author.authorImage
    val linkedSection: ValidSectionLink = sectionLink
    /**
     * Copies the link's sectionId once, when the item is built.
     */
    val sectionSlug = sectionLink.sectionId
}
