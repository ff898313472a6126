/*
 * Gives an ad's slot a blank placeholder view that is sized like the ad's container. bind stores
 * the AdShadowItem and sets the view's layout params from the container's outer width and height.
 * viewType reports the ad's position and reads the lateinit item, so bind must run first.
 */
package app.feed.holders

import android.view.View
import android.view.ViewGroup
import flipboard.gui.AbstractAdContainer
import flipboard.gui.ViewTyped
import flipboard.service.Section

class SizedItemViewHolder(parent: ViewGroup) : PackageViewHolder(View(parent.context)), ViewTyped {
    lateinit var item: AdShadowItem

    override val viewType: Int get() {
        return item.adHolder.ad.position
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        item = packageItem as AdShadowItem

        // Takes on the size of the ad view it stands in for
        val adContainer = item.adHolder.view
        itemView.layoutParams = ViewGroup.LayoutParams(
                AbstractAdContainer.getOuterWidth(adContainer),
                AbstractAdContainer.getOuterHeight(adContainer))
    }
}
