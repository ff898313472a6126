/*
 * Inflates the player feed header layout into a list row and, when bound, passes a
 * HeaderListItem's title to setTextOrHide.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.util.setTextOrHide
import app.R.id as IdRes
import app.R.layout as LayoutRes

class FeedHeaderViewHolder(parent: ViewGroup) : FeedItemViewHolder(
    itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.player_feed_header, parent, false)
) {

    private val titleView: TextView = itemView.findViewById(IdRes.player_feed_header_title)

    override fun bind(item: ListItem) {
        // The cast throws ClassCastException for any other ListItem, so only HEADER rows may map
        // to this holder.
        val header = item as HeaderListItem
        titleView.setTextOrHide(header.title)
    }
}
