/*
 * Wraps a search reply whose stream holds one entry per result category.
 */
package flipboard.model

/** A search reply: the results by category. */
class SearchResultStream : FlapObjectResult<Any>() {
    var stream: List<SearchResultCategory>? = null
}
