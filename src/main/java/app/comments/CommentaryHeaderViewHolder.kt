/*
 * A comment list header view holder that adds two TextViews to its item view and fills them in one
 * of two modes. bind keeps the feed item, so refresh can reread its counts and like state later.
 * bindGlobal clears the item, hides the like button and shows counts taken from a CommentaryResult
 * item; after that, refresh does nothing until bind is called again.
 */
package app.comments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.activity
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The heading of a comment list: the like and comment counts of the item, and, for the item's own
 * (local) commentary, a like button that goes to the [listener].
 */
class CommentaryHeaderViewHolder(private val listener: HeaderListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface HeaderListener {
        fun onLikeClick(activity: flipboard.activities.FlipboardActivity, isComment: Boolean)
    }

    /**
     * The item view must be a ViewGroup; both views are appended to it in this order when the
     * holder is built.
     */
    private val countsView = TextView(itemView.context).also { (itemView as ViewGroup).addView(it) }
    private val likeButton = TextView(itemView.context).also { (itemView as ViewGroup).addView(it) }
    private var item: FeedItem? = null

    /** Heads the item's own commentary; [section] is where it is shown. */
    fun bind(section: Section?, item: FeedItem) {
        this.item = item
        likeButton.visibility = View.VISIBLE
        // Every click reports isComment as false.
        likeButton.setOnClickListener { listener?.onLikeClick(itemView.activity, false) }
        refresh()
    }

    /** Heads another place's (global) commentary of the item: its counts only. */
    fun bindGlobal(resultItem: CommentaryResult.Item<FeedItem>) {
        item = null
        likeButton.visibility = View.GONE
        showCounts(resultItem.likeCount(true), resultItem.commentCount(true))
    }

    /** Shows the local item's current counts and like state again. */
    fun refresh() {
        val item = item ?: return
        showCounts(item.commentary.likeCount(), item.commentary.commentCount())
        likeButton.setText(if (item.isLiked) R.string.like_active else R.string.like_inactive)
    }

    private fun showCounts(likeCount: Int, commentCount: Int) {
        // For example, 12 likes and 3 comments show as "12 <likesTitle> · 3"; the comment count
        // has no label of its own.
        countsView.text = "$likeCount ${itemView.context.getString(R.string.likesTitle)} · $commentCount"
    }
}
