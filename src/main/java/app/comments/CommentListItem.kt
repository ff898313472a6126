/*
 * Sealed base for comment list rows, each tagged with a CommentaryItemType.
 */
package app.comments

sealed class CommentListItem(
        val viewType : CommentaryItemType
)
