/*
 * Shows a follow discovery list for a recommended-topics item. Each bind caps the list at the
 * constructor's maxHeight and then fills it with topics for the section and the item's
 * franchiseItem.
 */
package app.feed.holders

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.service.Section

/**
 * Follow discovery list item.
 */
class FollowDiscoveryViewHolder(context: Context, parent: ViewGroup?, private val maxHeight: Int) : ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.follow_discovery_list_view, parent, false)) {
    private val listView: FollowDiscoveryListView
    private lateinit var recommendedTopicsItem: RecommendedTopicsItem

    override fun bind(packageItem: PackageItem, section: Section) {
        recommendedTopicsItem = packageItem as RecommendedTopicsItem
        listView.maxHeight = maxHeight
        listView.showTopics(section, recommendedTopicsItem.franchiseItem)
    }

    init {
        // The layout's root must itself be a FollowDiscoveryListView, since the cast fails
        // otherwise.
        listView = itemView as FollowDiscoveryListView
    }
}
