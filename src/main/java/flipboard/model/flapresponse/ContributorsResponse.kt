/*
 * contributors defaults to an empty list, so a reply without it iterates; pageKey stays null
 * unless the reply sets it.
 */
package flipboard.model.flapresponse

import flipboard.model.Commentary
import flipboard.model.FlapObjectResult

/** A page of a magazine's contributors; [pageKey] asks for the next one. */
class ContributorsResponse : FlapObjectResult<Any>() {
    var contributors: List<Commentary> = emptyList()
    var pageKey: String? = null
}
