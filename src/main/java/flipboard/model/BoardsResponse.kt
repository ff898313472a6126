/*
 * Adds the board list to the reply envelope; it is empty when the reply has none.
 */
package flipboard.model

/** The user's boards (or one board after an edit). */
class BoardsResponse : FlapObjectResult<Any>() {
    @JvmField
    var results: List<TocSection> = emptyList()
}
