/*
 * Comment list entry pairing a quoted commentary with its reply item and indentation depth.
 */
package app.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

class QuoteItem(
        val quote: Commentary,
        val replyItem: FeedItem,
        val indentationLevel: Int = 0
) : CommentListItem(CommentaryItemType.QUOTE)
