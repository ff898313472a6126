package app.feed.item

import com.flipboard.data.models.ValidSectionLink

/**
 * A wrapper for a ContentItem that also contains
 * author information.
 *
 * @property refersTo This content item references another content item.
 */
class WrappedFeedListItem<T>(
    core: ItemCore<T>,
    private val author: AuthorCore,
    val refersTo: ContentItem<T>,
) : ContentItem<T>(
        type = "activity",
        core = core,
    ),
    LinkedItem {
    /**
     * Author fields are read from AuthorCore on each access, and type is always "activity".
     */
    override val authorDisplayName get() = author.authorDisplayName
    override val authorSectionLink: ValidSectionLink? get() = author.authorSectionLink
}
