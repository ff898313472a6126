/*
 * Sealed view-holder base; its one subtype pairs a FeedItem with its view.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ItemViewHolder(val itemView: View) {
    class FeedItemViewHolder(val item: FeedItem, itemView: View) : ItemViewHolder(itemView)
}
