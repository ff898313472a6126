package notifications

/**
 * Constant names differ from the annotated strings (TYPE_ADD goes with "addedPost"), so change
 * each one on its own.
 */
enum class NotificationType {
    @md.c_2("acceptedYourInvite")
    TYPE_ACCEPTED_YOUR_INVITE,
    @md.c_2("addedPost")
    TYPE_ADD,
    @md.c_2("comment")
    TYPE_COMMENT,
    @md.c_2("follow")
    TYPE_FOLLOW,
    @md.c_2("followYou")
    TYPE_FOLLOW_YOU,
    @md.c_2("inviteToFlipboard")
    TYPE_INVITE_ACCEPT,
    @md.c_2("like")
    TYPE_LIKE,
    @md.c_2("milestone")
    MILESTONE,
    @md.c_2("stats")
    STATS,
    @md.c_2("retweet")
    TYPE_RETWEET,
}
