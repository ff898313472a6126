/*
 * Comment list row wrapping a commentary result item, typed GLOBAL_COMMENTARY_HEADER.
 */
package app.comments

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

internal class GlobalCommentaryHeaderItem(
    val commentaryResultItem: CommentaryResult.Item<FeedItem>
) : CommentListItem(CommentaryItemType.GLOBAL_COMMENTARY_HEADER)
