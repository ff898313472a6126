/*
 * Binds a sponsor header: the sponsor's name and, when one is present, its icon.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import kj.ImageLoader

import flipboard.gui.FLMediaView
import flipboard.service.Section

import app.R

class SponsorHeaderViewHolder(parent: ViewGroup) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.sponsored_by_view, parent, false)) {

    private val sponsorIcon: FLMediaView = itemView.findViewById(R.id.sponsored_by_icon)
    private val sponsorName: TextView = itemView.findViewById(R.id.sponsored_by_name)

    override fun bind(packageItem: PackageItem, section: Section) {
        val sponsorHeader = packageItem as SponsorHeaderItem

        // Reset runs before either branch, so it applies even when the new sponsor has no icon.
        sponsorIcon.reset()

        // A null icon hides the view with GONE; otherwise the view is shown and the icon is loaded
        // with default request options.
        sponsorHeader.icon?.let {
            sponsorIcon.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(itemView.context).withDefaults().load(it).into(sponsorIcon)
        } ?: run { sponsorIcon.visibility = View.GONE }

        sponsorName.text = sponsorHeader.name
    }
}
