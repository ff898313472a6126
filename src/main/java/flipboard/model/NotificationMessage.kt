/*
 * Holds the parsed fields of a push payload, with the social group nested inside.
 */
package flipboard.model

/**
 * A push message (FCM data payload): who it is for ([uid], unless [ignoreUid] is "true"), what it
 * shows ([title], [alert], images), where a tap leads ([actionURL]), and for social notifications the
 * [group] (its type, the actor and the magazine). [dateSent] and [expireAt] are server times.
 */
class NotificationMessage {
    var uid: String? = null
    var title: String? = null
    var alert: String? = null
    var actionURL: String? = null
    var ignoreUid: String? = null
    var smallImage: String? = null
    var largeImage: String? = null
    var dateSent: Long = 0
    var expireAt: Long = 0
    var usage_event_type: String? = null
    var flab_cell_id: String? = null
    var flab_experiment_id: String? = null
    var group: Group? = null

    class Group {
        var type: String? = null
        var actor: Actor? = null
        var magazine: Magazine? = null

        class Actor {
            /**
             * The actor's uid is a Long while the message's uid is a String, so comparing the two
             * needs a conversion.
             */
            var uid: Long = 0
            var name: String? = null
            var image: String? = null
        }

        /**
         * Inside Group this nested Magazine shadows the top-level Magazine class; it carries only
         * an id and a text.
         */
        class Magazine {
            var magazineId: String? = null
            var magazineText: String? = null
        }
    }
}
