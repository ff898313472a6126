package app.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

/**
 * An item indicating a comment being replied to.
 */
class CommentReplyItem(
    val displayComment: Commentary,
    val replyItem: FeedItem,
    /**
     * The depth of indentation to draw this comment.
     */
    val indentationLevel: Int,
    val replyComment: Commentary
) : CommentListItem(CommentaryItemType.COMMENT)
