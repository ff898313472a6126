/*
 * Wraps a section for a widget. flattenedItems stays empty until updateFlattenedItems runs, and
 * upDateSectionIfRequired starts a fetch for an empty section.
 */
package feed

import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.Section

/**
 * The section a home-screen widget shows, with its items flattened (a group gives its own items)
 * so the widget can step through them one at a time.
 */
class WidgetSection(val sectionToShow: Section) {
    var flattenedItems: List<FeedItem> = emptyList()
        private set

    /** Rebuilds [flattenedItems] from the section's current items, keeping only items with an id. */
    fun updateFlattenedItems() {
        // Example: items [A, group(B, C), D] give [A, B, C, D]; a group with null items adds
        // nothing.
        flattenedItems = sectionToShow.items
            .flatMap { item -> if (item.isGroup) item.items.orEmpty() else listOf(item) }
            .filter { !it.id.isNullOrEmpty() }
    }

    /** A section with no items that is not already loading is asked to fetch them. */
    fun upDateSectionIfRequired() {
        // isInProgress keeps repeated calls from starting a second fetch.
        if (sectionToShow.items.isEmpty() && !sectionToShow.isInProgress) {
            FeedUpdater.updateFeed(sectionToShow, false, false)
        }
    }
}
