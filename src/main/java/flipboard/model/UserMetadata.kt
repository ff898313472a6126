/*
 * Plain holder filled by parsing; userid is a Long defaulting to 0, unlike UserInfo's string id,
 * and stateRevisions.user may be null.
 */
package flipboard.model

/** The "userMetadata" item a streamed feed starts with: the user the server sees, its state revision and services. */
class UserMetadata {
    var userid: Long = 0
    var stateRevisions: StateRevisions? = null
    var myServices: List<UserService>? = null
    var experiments: Map<String, Any?>? = null

    class StateRevisions {
        var user: Long? = null
    }
}
