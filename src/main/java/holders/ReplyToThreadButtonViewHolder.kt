/*
 * Shows a reply button under the main conversation of an item; a tap points the comment input at
 * the whole thread.
 */
package holders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.comments.CommentInputHandler
import flipboard.model.FeedItem

/**
 * The button under a conversation that starts a reply to the whole thread (not to one comment).
 */
class ReplyToThreadButtonViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Created once per holder and added to the item view, so the item view must be a ViewGroup;
     * every bind reuses the same button.
     */
    private val buttonView = TextView(context).also { (itemView as ViewGroup).addView(it) }

    /**
     * The button reads "Reply" with the thread's [commentCount] when it has comments; a tap sets
     * the reply target of [commentaryHandler] to [feedItem]'s thread. Only the main conversation
     * shows the button.
     */
    fun bind(commentCount: Int, commentaryHandler: CommentInputHandler, feedItem: FeedItem, isMainConversation: Boolean) {
        // GONE also frees the row's space in the list.
        itemView.visibility = if (isMainConversation) View.VISIBLE else View.GONE
        val reply = context.getString(R.string.comment_action_reply)
        // For example, with a reply string of "Reply" and 3 comments, this reads "Reply (3)"; 0 or
        // fewer shows the bare word.
        buttonView.text = if (commentCount > 0) "$reply ($commentCount)" else reply
        // The listener is replaced on every bind, so a tap always targets the item bound last.
        itemView.setOnClickListener { commentaryHandler.setReplyToThread(feedItem) }
    }
}
