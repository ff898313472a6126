/*
 * The base row holder takes a finished view and leaves binding to each subclass; the interface
 * adds a scroll-idle callback.
 */
package app.feed.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

/** A row of the feed list: binds one [PackageItem] of a section. */
abstract class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * HiddenItemViewHolder, for one, casts itemView back to the TextView it built.
     */
    abstract fun bind(packageItem: PackageItem, section: Section)
}

/** The same row holder under the name the header and ad holders use. */
typealias PackageViewHolder = ItemViewHolder

/** A row that wants to know when the list stops scrolling (SectionLayout tells it). */
interface ScrollAwareViewHolder {
    fun onScrollIdle()
}
