/*
 * Comment list row holding a commentary result and an overflow count, typed COMMENT_OVERFLOW.
 */
package app.comments

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

internal class CommentOverflowItem(
    val resultItem: CommentaryResult.Item<FeedItem>,
    val overflowCount: Int
) : CommentListItem(CommentaryItemType.COMMENT_OVERFLOW)
