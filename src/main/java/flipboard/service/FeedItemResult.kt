/*
 * Holds the items a section update has collected, two progress flags, and the time the result was
 * created.
 */
package flipboard.service

import flipboard.model.FeedItem

/** The items an update of a section has collected so far, and its progress flags. */
class FeedItemResult(
    val items: MutableList<FeedItem>,
    var shouldFindNewTocItem: Boolean,
) {
    var notifiedFetchEnd: Boolean = false
    /**
     * Set when the object is built, so elapsed times are measured from creation.
     */
    val startTime = System.currentTimeMillis()
}
