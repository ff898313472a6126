package app.commentary

/**
 * Enumerates the three reasons a CommentResult.Failure can carry.
 */
enum class FailureReason {
    UNVERIFIED_USER,
    TOXIC_COMMENT_WARNING,
    OTHER
}
