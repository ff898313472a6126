/*
 * Base holder for home rows; subclasses bind a HomeItem into their views.
 */
package app.feed.section

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: HomeItem)
}
