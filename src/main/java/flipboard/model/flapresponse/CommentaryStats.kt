/*
 * A mutable holder of three counts that default to zero.
 */
package flipboard.model.flapresponse

/** Counts of an item across all its copies ("global" in a commentary reply). */
class CommentaryStats(
    var commentCount: Int = 0,
    var likeCount: Int = 0,
    var shareCount: Int = 0,
) {
    companion object {
        /** True when both are missing or all their counts match. */
        @JvmStatic
        fun areEqual(a: CommentaryStats?, b: CommentaryStats?): Boolean =
            a === b || (a != null && b != null && a.commentCount == b.commentCount && a.likeCount == b.likeCount && a.shareCount == b.shareCount)
    }
}
