/*
 * A single image item typed "image" and tied to a source URL, with an optional title and ad metric
 * values; author name and link come from the held AuthorCore.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.AdMetricValues

class GridListItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val image: ValidImage,
    val title: String?,
    private val author: AuthorCore,
    val adMetricValues: AdMetricValues?,
) : UrlItem<T> (
        type = "image",
        core = core,
        sourceUrl = sourceUrl,
        sourceTitle = null ,
    ), LinkedItem {
    override val authorDisplayName get() = author.authorDisplayName
    override val authorSectionLink: ValidSectionLink? get() = author.authorSectionLink
}
