/*
 * Data class for a "sectionCover" item; author fields delegate to the AuthorCore, and equality and
 * copy cover every constructor property, core included.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage

data class SectionCoverItem<T>(
        override val core: ItemCore<T>,
        val sectionId: String,
        val title: String,
        val image: ValidImage?,
        val imageAttribution: String?,
        val description: String?,
        val author: AuthorCore) : ContentItem<T>("sectionCover", core), AuthorItem by author {

    val authorImage: ValidImage?
        get() = author.authorImage
}
