/*
 * Binds a comment-overflow row: it shows the overflow count, keeps the bound result item for later
 * lookup through getItem, and forwards row clicks to an optional listener, passing the holder
 * itself.
 */
package ui.comments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.bindView
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import app.R.id as IdRes

class CommentOverflowViewHolder(private var onCommentOverflowClickListener: OnCommentOverflowClickListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface OnCommentOverflowClickListener {
        fun onCommentOverflowClick(viewHolder: CommentOverflowViewHolder)
    }

    private val remainderDisplay: TextView by bindView(IdRes.overflowCount)
    val progressBar: ProgressBar by bindView(IdRes.progressBar)

    private var item: CommentaryResult.Item<FeedItem>? = null

    fun bind(resultItem: CommentaryResult.Item<FeedItem>, overflowCount: Int) {
        this.item = resultItem
        remainderDisplay.text = overflowCount.toString()
        // The click listener is replaced on each bind, so a recycled holder never reports an
        // earlier item; with a null listener, clicks do nothing. The listener can read the current
        // item through getItem.
        itemView.setOnClickListener {
            onCommentOverflowClickListener?.onCommentOverflowClick(this)
        }
    }

    fun getItem() = item
}
