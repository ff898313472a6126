/*
 * items defaults to an empty list, so a reply without users still iterates.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink
import flipboard.model.FlapObjectResult

/** The users the current user blocks on a service. */
class BlockedUsersResponse : FlapObjectResult<Any>() {
    @JvmField
    var items: List<FeedSectionLink> = emptyList()
}
