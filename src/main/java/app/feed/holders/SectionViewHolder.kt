/*
 * Shows one section link row. bind stores the SectionItem, binds the follow bar and the
 * attribution bar, loads the cover image, sets the title and author, and shows a circular avatar
 * only when one exists. A tap on the row opens the stored item through the section actions, so
 * bind must run before the first click.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kj.ImageLoader
import app.feed.SectionActions
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.service.Section
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes

/**
 * This is for displaying sections. Items can be selected
 */
internal class SectionViewHolder(section: Section,
                                 parent: ViewGroup,
                                 actionHandler: SectionActions)
    : ItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.section_item, parent, false)) {

    /**
     * Written by bind and read by the click handler; a click before any bind throws, because the
     * property is lateinit.
     */
    private lateinit var sectionItem: SectionItem
    private val image: FLMediaView = itemView.findViewById(IdRes.section_item_image)
    private val title: TextView = itemView.findViewById(IdRes.section_item_title)
    private val avatar: FLMediaView = itemView.findViewById(IdRes.section_item_avatar)
    private val author: TextView = itemView.findViewById(IdRes.section_item_author)
    private val sectionActions = AttributionBar(section, itemView, actionHandler, false)
    private val sectionFollow = ActionBarViewHolder(itemView, actionHandler, true, false)

    init {
        itemView.setOnClickListener { onSectionClicked(actionHandler) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {

        // Only SectionItem packages are expected here; any other type fails the cast.
        val item = packageItem as SectionItem
        sectionItem = item

        sectionFollow.bindPackage(item)
        sectionActions.bind(item.contentItem().legacyItem, item.isInGroup)

        val context = itemView.context
        ImageLoader.newRequestBuilder(context).load(item.image).into(image)

        title.text = item.title

        val avatarImage = item.avatar
        // With no avatar image the view is hidden; otherwise it is made visible again and loaded
        // circle-cropped, with a placeholder shown until the image arrives.
        if (avatarImage == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            val avatarRequest = ImageLoader.newRequestBuilder(context)
                .circleCrop()
                .placeholder(DrawableRes.avatar_placeholder)
                .load(avatarImage)
            avatarRequest.into(avatar)
        }

        author.setTextOrHide(item.author)
    }

    /**
     * Opens the content item of the most recently bound SectionItem, passing the row view and the
     * literal "layout" tag.
     */
    private fun onSectionClicked(actionHandler: SectionActions) {
        actionHandler.openArticle(sectionItem.contentItem(), itemView, "layout")
    }
}
