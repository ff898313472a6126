/*
 * Renders a "see more" row that opens a franchise's subsection. The constructor wires a click on
 * the whole row, bind records which franchise item the row stands for, and a click follows that
 * item's link.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.feed.item.FeedItemPage
import app.feed.SectionActions
import app.feed.cleanWords
import flipboard.model.FeedItem
import flipboard.service.Section

class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_item_see_more, parent, false)) {
    private val seeMoreTextView: TextView
    private lateinit var franchiseItem: FeedItemPage<FeedItem>

    override fun bind(packageItem: PackageItem, section: Section) {
        val seeMoreItem = packageItem as SeeMorePackageItem
        // Only the item is stored here; the row's text comes from the layout and is cleaned once
        // in init.
        franchiseItem = seeMoreItem.franchiseItem
    }

    companion object {
        private fun onSeeMoreClicked(holder: SeeMoreViewHolder, v: View) {
            // A null link makes the click do nothing; franchiseItem is lateinit, so clicks depend
            // on bind having run first.
            val link = holder.franchiseItem.link()
            if (link != null) {
                holder.actionHandler.openSubsection(link)
            }
        }
    }

    init {
        seeMoreTextView = itemView.findViewById(R.id.see_more_text_view)
        itemView.setOnClickListener { onSeeMoreClicked(this, it) }
        seeMoreTextView.text = seeMoreTextView.text.cleanWords()
    }
}
