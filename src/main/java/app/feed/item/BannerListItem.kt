/*
 * A titled album of images tied to a source URL, typed "album" with no source title; its author
 * name and link are read from the held AuthorCore.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

class BannerListItem<T>(
    core: ItemCore<T>,
    private val author: AuthorCore,
    val title: String,
    val description: String?,
    val images: List<ValidImage>,
    sourceUrl: String,
) : UrlItem<T>(
        type = "album",
        core = core,
        sourceUrl = sourceUrl,
        sourceTitle = null,
    ),
    LinkedItem {
    override val authorDisplayName get() = author.authorDisplayName
    override val authorSectionLink: ValidSectionLink? get() = author.authorSectionLink
}
