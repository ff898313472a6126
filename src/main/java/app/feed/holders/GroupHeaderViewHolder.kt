/*
 * Shows a group header's title, an optional subtitle and an opt-out button that passes the bound
 * item's franchiseItem to the action handler.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import app.feed.SectionActions
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.setTextOrHide
import flipboard.model.FeedItem
import flipboard.service.Section

class GroupHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActions
) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.q2, parent, false)) {

    private lateinit var groupHeaderItem: GroupHeaderItem

    private val titleView = itemView.findViewById<TextView>(IdRes.Pa)
    private val subtitleView = itemView.findViewById<TextView>(IdRes.Oa)
    private val optOutButton = itemView.findViewById<View>(IdRes.Na)

    init {
        // groupHeaderItem is read at click time, so bind must have run before the button is
        // tapped.
        optOutButton.setOnClickListener { actionHandler.onOptOut(groupHeaderItem.franchiseItem) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Any other PackageItem type fails this cast with a ClassCastException.
        groupHeaderItem = packageItem as GroupHeaderItem
        titleView.text = groupHeaderItem.title()
        subtitleView.setTextOrHide(groupHeaderItem.subtitle())
        // We can opt out if we have a holding header and link.
        val canOptOut = groupHeaderItem.title() != null &&
                groupHeaderItem.franchiseItem.data.optOutSectionLink != null
        // The button is GONE when either the title or the opt-out link is null.
        optOutButton.visibility = if (canOptOut) VISIBLE else GONE
    }
}
