/*
 * A "status" content item whose author fields delegate to the AuthorCore; statusText holds the
 * text passed in, apart from the inherited core-based text.
 */
package app.feed.item

import com.flipboard.data.models.ValidSectionLink

class HeaderListItem<T>(
        core: ItemCore<T>,
        private val sourceUrl: String?,
        text: String,
        val sectionLinks: List<ValidSectionLink>,
        private val author: AuthorCore,
        val style: String?
) : ContentItem<T>("status", core), AuthorItem by author {
    val statusText: String = text
}
