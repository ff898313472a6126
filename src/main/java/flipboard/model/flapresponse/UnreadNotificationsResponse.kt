/*
 * Looks up unread counts by id, answering 0 when the map, the id or its entry is missing.
 */
package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

/** Unread notification counts, by section remote id. */
class UnreadNotificationsResponse : FlapObjectResult<Any>() {
    var unreadCounts: Map<String, Int>? = null

    fun getUnreadCount(remoteId: String?): Int = unreadCounts?.get(remoteId) ?: 0
}
