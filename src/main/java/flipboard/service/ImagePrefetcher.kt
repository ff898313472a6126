/*
 * Takes the groups after the current page and hands their items to the shared Prefetcher.
 */
package flipboard.service

import flipboard.gui.section.Group

/** Loads the images of the pages just after the one shown, so the next flips find them cached. */
object ImagePrefetcher {
    private const val PAGES_AHEAD = 2

    fun prefetch(currentPage: Int, groups: List<Group>) {
        // With currentPage 3, groups 4 and 5 are taken. A negative page counts as 0, which gives
        // groups 1 and 2.
        val items = groups.drop(currentPage.coerceAtLeast(0) + 1).take(PAGES_AHEAD).flatMap { it.items }
        if (items.isNotEmpty()) {
            FlipboardManager.instance.prefetcher.prefetch(PrefetchRequest(items, false, false))
        }
    }
}
