/*
 * Sealed view holder with two kinds: one exposes a ListView found inside its item view, and the
 * other wraps a PopoverContent whose view becomes the item view.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.R.id as IdRes

sealed class ExploreTabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    class ListTabViewHolder(itemView: View) : ExploreTabViewHolder(itemView) {
        val listView: ListView = itemView.findViewById(IdRes.explore_tab_list_view)
    }

    class PresenterTabViewHolder(val presenter: PopoverContent) : ExploreTabViewHolder(presenter.view)

    companion object
}
