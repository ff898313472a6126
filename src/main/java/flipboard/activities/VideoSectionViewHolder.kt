/*
 * A list row that inflates the more_videos layout; binding shows no item data.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import app.R.layout as LayoutRes

class VideoSectionViewHolder(parent: ViewGroup) : FeedItemViewHolder(
    itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.more_videos, parent, false)
) {
    override fun bind(item: ListItem) = Unit
}
