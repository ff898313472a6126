/*
 * A row that stands for an item's collapsed conversations. It shows their count, and a tap is
 * passed on to a listener.
 */
package holders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The row standing for the collapsed other conversations of an item: it shows how many there
 * are, and a tap asks the [listener] to show them all.
 */
class ThreadOverflowViewHolder(private val listener: ThreadOverflowListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Implemented by the screen holding the list, which expands the conversations.
     */
    interface ThreadOverflowListener {
        fun onThreadOverflowClick()
    }

    /**
     * Built once and added to the item view, so the item view must be a ViewGroup.
     */
    private val countView = TextView(itemView.context).also { (itemView as ViewGroup).addView(it) }

    /** Shows [threadOverflowCount], e.g. "+3" for three more conversations. */
    fun bind(threadOverflowCount: Int) {
        // There is no special case for zero, which shows "+0".
        countView.text = "+$threadOverflowCount"
        // With a null listener, the tap does nothing.
        itemView.setOnClickListener { listener?.onThreadOverflowClick() }
    }
}
