/*
 * Binds a row for hidden comments. The fixed message is set once when the holder is built, and
 * each bind shows the hidden-comment count and routes clicks to an optional listener along with
 * the bound overflow item. The companion exposes the layout resource used for these rows.
 */
package ui.comments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.bindView
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import app.comments.HiddenCommentOverflowItem

class HiddenCommentViewHolder(private val onHiddenCommentOverflowClickListener: HiddenOverflowClickListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface HiddenOverflowClickListener {
        fun onHiddenOverflowClick(hiddenCommentOverflow: HiddenCommentOverflowItem)
    }

    private val displayMessageTextView: TextView by bindView(IdRes.displayMessage)
    private val overflowCountTextView: TextView by bindView(IdRes.overflowCount)

    init {
        // The message never changes between binds, so setting it at construction avoids repeating
        // the lookup on every recycle.
        displayMessageTextView.text = itemView.context.resources.getString(StringRes.hiddenCommentsMessage)
    }

    fun bind(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        // The count is the size of hiddenCommentsList, so an empty list shows "0".
        overflowCountTextView.text = hiddenCommentOverflow.hiddenCommentsList.size.toString()

        // Rebinding replaces the listener, so each click reports only the most recently bound
        // item; if no listener was supplied, clicks are ignored.
        itemView.setOnClickListener {
            if (onHiddenCommentOverflowClickListener != null) {
                onHiddenCommentOverflowClickListener.onHiddenOverflowClick(hiddenCommentOverflow)
            }
        }
    }

    companion object {
        val layout: Int = LayoutRes.hiddenCommentOverflow
    }
}
