/*
 * Holds one social entry as the server sends it and adds helpers over its string fields. The four
 * is… checks compare type against fixed lower-case names, so any other value, null included, makes
 * all of them false. The vote accessors convert between the stored string and CommentVote. create
 * builds an entry locally, stamped with the current time.
 */
package flipboard.model

/**
 * One social entry on an item: a comment, like, share or facepile entry, with its author.
 */
class Commentary {
    @JvmField var id: String? = null
    @JvmField var type: String? = null
    @JvmField var service: String? = null
    @JvmField var userid: String? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorDisplayName: String? = null
    @JvmField var authorDescription: String? = null
    @JvmField var authorImage: Image? = null
    @JvmField var text: String? = null
    @JvmField var sourceURL: String? = null
    /**
     * create fills this in seconds, as currentTimeMillis / 1000; e.g. 5999 ms becomes 5.
     */
    @JvmField var dateCreated: Long = 0
    @JvmField var hidden: Boolean = false
    @JvmField var isResponse: Boolean = false
    @JvmField var canDelete: Boolean = false
    @JvmField var parentCommentId: String? = null
    @JvmField var sectionLinks: List<FeedSectionLink>? = null
    @JvmField var referredByItems: MutableList<Commentary>? = null

    /** The user's own vote on this comment, as the server sent it: "up", "down" or none. */
    @JvmField var userVoteState: String? = null

    enum class CommentVote { UP, DOWN, NONE }

    fun isLike(): Boolean = "like" == type

    fun isShare(): Boolean = "share" == type

    fun isComment(): Boolean = "comment" == type

    fun isFacepile(): Boolean = "facepile" == type

    /**
     * Returns the first link whose type is exactly "author", or null when sectionLinks is null or
     * holds none.
     */
    fun findAuthorSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.isType("author") }

    /**
     * Anything but exactly "up" or "down", null included, reads as NONE.
     */
    fun getCommentVoteState(): CommentVote = when (userVoteState) {
        "up" -> CommentVote.UP
        "down" -> CommentVote.DOWN
        else -> CommentVote.NONE
    }

    fun setUserVoteState(vote: CommentVote) {
        // NONE is stored as null rather than a string, and getCommentVoteState reads null back as
        // NONE, so the round trip holds.
        userVoteState = when (vote) {
            CommentVote.UP -> "up"
            CommentVote.DOWN -> "down"
            CommentVote.NONE -> null
        }
    }

    companion object {
        /** A like or share made on this device, shown before the server's list comes back. */
        @JvmStatic
        fun create(type: String, service: String, userId: String, authorUsername: String?, authorDisplayName: String?, imageUrl: String?): Commentary =
            Commentary().also {
                it.type = type
                it.service = service
                it.userid = userId
                it.authorUsername = authorUsername
                it.authorDisplayName = authorDisplayName
                // Only the small URL of the image is set; with no imageUrl the entry has no author
                // image.
                it.authorImage = imageUrl?.let { url -> Image(smallURL = url) }
                it.dateCreated = System.currentTimeMillis() / 1000
            }
    }
}
