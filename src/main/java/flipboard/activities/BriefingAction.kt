package flipboard.activities

/**
 * What the user was doing in the briefing when asked to sign in: [actionType] 1 is following
 * ([topicName] is the topic, when known), 2 is sharing; it chooses the sign-in headers.
 */
class BriefingAction(val actionType: Int, val topicName: String?)
