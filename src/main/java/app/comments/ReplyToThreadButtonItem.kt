/*
 * List entry for the reply-to-thread button, holding its item, comment count and conversation
 * flag.
 */
package app.comments

import flipboard.model.FeedItem

class ReplyToThreadButtonItem(
        val feedItem: FeedItem,
        val commentCount: Int,
        val isMainConversation: Boolean
) : CommentListItem(CommentaryItemType.REPLY_TO_THREAD_BUTTON)
