/*
 * Comment list row typed HIDDEN_COMMENT_OVERFLOW that carries a commentary result and its hidden
 * comments; hiddenComments returns the same list passed in.
 */
package app.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class HiddenCommentOverflowItem(
    val resultItem: CommentaryResult.Item<FeedItem>,
    val hiddenCommentsList: List<Commentary>
) : CommentListItem(CommentaryItemType.HIDDEN_COMMENT_OVERFLOW) {
    /** The hidden comments this row stands for. */
    val hiddenComments: List<Commentary>
        get() = hiddenCommentsList
}
