package app.feed.holders

import android.view.ViewGroup
import app.feed.SectionActions
import app.groupjoin.SectionHeaderView
import flipboard.service.Section

/**
 * The header row of a community (group) feed: [SectionHeaderView] with the section title, author
 * description, background image and metrics.
 */
class CommunityHeaderViewHolder(parent: ViewGroup, actionHandler: SectionActions) : ItemViewHolder(
    SectionHeaderView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
) {
    override fun bind(packageItem: PackageItem, section: Section) {
        (itemView as SectionHeaderView).bind(section)
    }
}
