/*
 * Shows a group title and an optional "view all" control in the home list. bind stores the
 * GroupHeaderItem and makes the control visible only when the item has a section link. A click
 * forwards that link to the listener and does nothing when the link is null.
 */
package app.feed.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R

class GroupHeaderViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeListener) : HomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_tv_home_group_header, parent, false)) {
    /**
     * lateinit, so a click before bind throws.
     */
    private lateinit var groupHeaderItem: GroupHeaderItem
    private val titleView = itemView.findViewById<TextView>(R.id.flipboard_tv_home_group_header_title)
    private val viewAllView = itemView.findViewById<View>(R.id.flipboard_tv_home_group_header_view_all)

    init {
        viewAllView.setOnClickListener { onViewAllClick( eventHandler, it) }
    }

    private fun onViewAllClick(eventHandler: TvHomeView.TvHomeListener, view: View) {
        groupHeaderItem.sectionLink?.let { eventHandler.onSectionLinkClick(it) }
    }

    override fun bind(item: HomeItem) {
        (item as GroupHeaderItem).let {
            groupHeaderItem = it
            titleView.text = item.title
            viewAllView.visibility = if (item.sectionLink != null) View.VISIBLE else View.GONE
        }
    }
}
