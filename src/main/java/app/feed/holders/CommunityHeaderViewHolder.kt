/*
 * Wraps a SectionHeaderView in an ItemViewHolder. Every bind rebinds the header to the section,
 * while the join button is created on the first bind only and kept for later binds.
 */
package app.feed.holders

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.feed.SectionActions
import app.groupjoin.JoinButtonController
import app.groupjoin.SectionHeaderView
import flipboard.service.Section

/**
 * The header row of a community (group) feed: [SectionHeaderView] with the section title, author
 * description, background image and metrics, and the join button of a [JoinButtonController].
 */
class CommunityHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : ItemViewHolder(
    SectionHeaderView(parent.context).apply {
        /**
         * The header fills the parent's width and takes its height from its content.
         */
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
) {
    // Stays null until the first bind; once it is set, no second button is added.
    private var joinButtonController: JoinButtonController? = null

    override fun bind(packageItem: PackageItem, section: Section) {
        val header = itemView as SectionHeaderView
        header.bind(section)
        // The holder serves one feed's section, so its join button is built once.
        if (joinButtonController == null) {
            joinButtonController = JoinButtonController(actionHandler.activity, section, actionHandler.navContext).also {
                // The join button is placed in the header's bottom end corner at its own size.
                header.addView(it.joinButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
            }
        }
    }
}
