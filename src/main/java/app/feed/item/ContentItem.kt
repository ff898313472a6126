package app.feed.item

import com.flipboard.data.models.ValidSectionLink

/**
 * Every getter reads from core. They are open so subclasses can override them.
 */
open class ContentItem<T>(val type: String, open val core: ItemCore<T>) {

    open val status: HeaderListItem<T>?
        get() = core.captionItem
    open val text: String
        get() = core.contentQuality
    open val timestamp: Long?
        get() = core.dateCreated
    open val imageSize: ItemSize?
        get() = core.displaySize
    open val isFlagged: Boolean
        get() = core.hasPaywall
    open val slug: String
        get() = core.id
    open val value: T?
        get() = core.legacyItem
    // sectionLink and name read the core fields of their own type (they were crossed over:
    // sectionLink read the source domain, name the section link).
    open val sectionLink: ValidSectionLink?
        get() = core.moreStoriesSectionLink
    open val count: Int?
        get() = core.positionInFeed
    open val url: String?
        get() = core.service
    open val name: String?
        get() = core.sourceDomain

    /** The names the feed holders read the same core fields under. */
    val id: String get() = core.id
    val data: T get() = core.legacyItem
    val legacyItem: T get() = core.legacyItem
    val size: ItemSize? get() = core.displaySize
    val isInGroup: Boolean get() = core.isInGroup
    val dateCreated: Long? get() = core.dateCreated
    fun hasPaywall(): Boolean = core.hasPaywall

    /**
     * Present so extensions can be declared on ContentItem.Companion.
     */
    companion object {}

    enum class ItemSize {
        /**
         * Undefined covers sizes outside the four named ones.
         */
        Small, Medium, Large, FullPage, Undefined
    }
}
