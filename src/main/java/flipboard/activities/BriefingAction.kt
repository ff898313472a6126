package flipboard.activities

/**
 * What the user was doing in the briefing when asked to sign in: [actionType] 1 is following
 * ([topicName] is the topic, when known), 2 is sharing; it chooses the sign-in headers.
 */
class BriefingAction(val actionType: Int, val topicName: String?) {
    /** No briefing action (type 0), as the push and pagebox sign-up links pass it. */
    constructor(topicName: String?) : this(0, topicName)
}
