/*
 * A group of content items, typed "group", with a title, numbering flag, style hints and a section
 * link; the getters expose these under the names the feed adapter reads.
 */
package app.feed.item

import com.flipboard.data.models.ValidSectionLink

open class FeedItemPage<T>(
    core: ItemCore<T>,
    val title: String?,
    val items: List<ContentItem<T>>,
    val sectionLink2: ValidSectionLink?,
    val isNumbered: Boolean,
    val description: String?,
    val style: String?,
    val preferredLayoutStyle: String?,
    val groupType: String?,
) : ContentItem<T>(
        "group",
        core,
    ) {
    /**
     * Computed once at construction; true only when groupType is exactly "recommendedTopics" or
     * "recommendedMagazines", so a null or other value gives false.
     */
    val isRecommended = isRecommendedGroup(groupType)

    /** The names the feed adapter reads: a one-item page, its layout, header, numbering and "see more" link. */
    val isSingle: Boolean get() = items.size == 1
    val layout: String? get() = preferredLayoutStyle
    val groupHeader: String? get() = title
    val numbered: Boolean get() = isNumbered
    val footer: ValidSectionLink? get() = sectionLink2

    companion object {
        private val recommendedKeys = setOf("recommendedTopics", "recommendedMagazines")

        fun isRecommendedGroup(groupType: String?) = recommendedKeys.contains(groupType)
    }
}
