/*
 * Binds a condensed package header card: its title, a linkified subtitle, an image, the author
 * name with an optional verified checkmark, and a follow button. bind stores the card so that the
 * author container's click listener, set once in init, can open the author's section with the
 * "package_author" source. The follow button is tied to the current user's section for the author
 * link and to this feed's remote id.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section

import kj.ImageLoader
import app.feed.SectionActions
import app.feed.linkifyText
import app.util.getColorCompat
import app.util.setTextOrHide

import app.R

/**
 * Condensed package header with title, description, author and follow button
 */
class FeedHeaderPackageCondensedViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.condensed_header, parent, false)) {

    private val title = itemView.findViewById<TextView>(R.id.condensed_header_title)
    private val description = itemView.findViewById<TextView>(R.id.condensed_header_description)
    private val authorName = itemView.findViewById<TextView>(R.id.condensed_header_author_name)
    private val avatar = itemView.findViewById<FLMediaView>(R.id.condensed_header_avatar)
    private val followButton = itemView.findViewById<FollowButton>(R.id.condensed_header_follow_button)
    private val authorContainer = itemView.findViewById<LinearLayout>(R.id.condensed_header_author_container)
    /**
     * Set on each bind; an author tap before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: CondensedHeaderCard

    init {
        authorContainer.setOnClickListener { tappedView ->
            onAuthorClick(tappedView)
        }
    }

    private fun onAuthorClick(view: View) {
        packageHeader.sectionLink?.let { sectionLink ->
            actionHandler.openSubsection(sectionLink, "package_author")
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val item = packageItem as CondensedHeaderCard
        packageHeader = item
        title.text = item.coverTitle

        val descriptionString = item.coverSubtitle?.let {
            // Links use the accent color and open the linked section with no source tag, unlike
            // author taps. A null subtitle leaves descriptionString null.
            it.linkifyText(null, itemView.context.getColorCompat(R.color.accent_color), null, false) { link ->
                actionHandler.openSubsection(link)
            }
        }

        setTextOrHide(description, descriptionString)

        // The avatar shows the card's background image, loaded with the profile placeholder.
        item.backgroundImage?.let {
            avatar.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(itemView.context).withDefaults().placeholder(R.drawable.profile_placeholder).load(it).into(avatar)
        } ?: run {
            avatar.visibility = View.GONE
        }

        // A resource id of 0 means no drawable, so unverified authors get no end icon.
        val authorDrawableRightRes = if (item.isVerified()) R.drawable.ic_checkmark_circle_white else 0
        authorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, authorDrawableRightRes, 0)
        authorName.text = item.sectionLink?.title

        val authorSection = item.sectionLink?.let {
            FlipboardManager.instance.currentUser.getSectionByLink(it)
        }

        // The button shows only when the card allows it, the user has a section for the author
        // link, and that section is not followed yet. For example, an author the user already
        // follows hides it.
        if (item.shouldShowFollowButton() && authorSection != null && !authorSection.isFollowed) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.section = authorSection
            followButton.feedId = section.remoteId
        } else {
            followButton.visibility = View.GONE
        }
    }
}
