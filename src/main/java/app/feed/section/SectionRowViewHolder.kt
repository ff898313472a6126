/*
 * Shows one section as a row with a circular avatar, a title and a follow button. When the row is
 * tapped, it forwards the section link to the listener. The bound item is kept in a lateinit
 * field, so a tap before bind throws.
 */
package app.feed.section

import app.feed.section.TvHomeView.TvHomeListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import kj.ImageLoader
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager

/**
 * ViewHolder for a Section Row item, which is a single row that allows you to follow a Section.
 */
class SectionRowViewHolder(parent: ViewGroup, eventHandler: TvHomeListener) : HomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_home_section_row, parent, false)) {
    private val avatarView = itemView.findViewById<FLMediaView>(R.id.section_avatar_view)
    private val titleView = itemView.findViewById<TextView>(R.id.section_title_view)
    private val followButton: FollowButton = itemView.findViewById(R.id.section_follow_button)
    private lateinit var sectionRowItem: SectionRowItem

    init {
        followButton.setFollowingButtonCentered(true)
        itemView.setOnClickListener { onRowClick(eventHandler, it) }
    }

    private fun onRowClick(eventHandler: TvHomeListener, view: View) {
        eventHandler.onSectionLinkClick(sectionRowItem.sectionLink)
    }

    override fun bind(homeItem: HomeItem) {
        sectionRowItem = homeItem as SectionRowItem
        val avatarImageUrl = sectionRowItem.sectionLink.image
        // The avatar is set back to VISIBLE here because a recycled holder may have hidden it for
        // an earlier row without an image.
        if (avatarImageUrl != null) {
            avatarView.visibility = View.VISIBLE
            val avatarRequest = ImageLoader.newRequestBuilder(itemView.context).circleCrop().load(avatarImageUrl)
            avatarRequest.intoMediaView(avatarView)
        } else {
            // Hidden when the row has no avatar image; shown again when a row with one is bound.
            avatarView.visibility = View.GONE
        }
        val sectionTitle = sectionRowItem.sectionLink.title

        titleView.text = sectionTitle

        // The follow button needs a section object, which is looked up on the current user by the
        // link's section id and title.
        val section = FlipboardManager.instance.currentUser.getSection(sectionRowItem.sectionLink.sectionId, null, sectionTitle,
                null, null, false)
        // The source tag is set on every bind, before the section is handed to the button.
        followButton.from = "flipboard_tv_home"
        followButton.setSection(section)
    }
}
