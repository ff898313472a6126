/*
 * Both fields stay null when a category reply omits them, so check searchResultItems before
 * iterating.
 */
package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult
import flipboard.model.SearchResultItem

/** One category of a streamed section search. */
class SectionSearchResponse : FlapObjectResult<Any>() {
    var searchResultItems: List<SearchResultItem>? = null
    var permalink: String? = null
}
