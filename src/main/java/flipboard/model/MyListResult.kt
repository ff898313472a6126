/*
 * Holds one page of lists and the key for the next page; items defaults to an empty list.
 */
package flipboard.model

/** A page of the user's lists, with the key of the next page. */
class MyListResult : FlapObjectResult<Any>() {
    @JvmField
    var items: List<FeedSection> = emptyList()

    @JvmField
    var pageKey: String? = null
}
