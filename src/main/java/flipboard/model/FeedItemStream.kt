/*
 * Adds an item list to the reply envelope; it is empty when the reply has none.
 */
package flipboard.model

/** A plain list of items (ad content, recommendations). */
class FeedItemStream : FlapObjectResult<Any>() {
    @JvmField
    var stream: List<FeedItem> = emptyList()
}
