package app.commentary

/**
 * The outcome of a comment attempt: success, cancellation, or a failure that carries its reason.
 */
sealed class CommentResult {
    class Failure(val failureReason: FailureReason) : CommentResult()
    object Success : CommentResult()
    object Cancelled : CommentResult()
}
