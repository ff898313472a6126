/*
 * Hosts a persistent video ad view as a feed row; create builds it from the persistent video ad
 * layout, and bind hands the ad to that view.
 */
package app.feed.holders

import android.view.ViewGroup
import flipboard.gui.PersistentVideoAdView
import flipboard.service.AdManager
import flipboard.service.Section
import app.R.layout as LayoutRes

internal class VastAdViewHolder(private val videoAdView: PersistentVideoAdView,
                                           private val adManager: AdManager,
                                           private val section: Section)
    : ItemViewHolder(videoAdView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        // The package item must be an AdViewHolder; any other type fails this cast.
        val advert = (packageItem as AdViewHolder).adHolder.ad
        videoAdView.bindAd(adManager, section, advert)
    }

    companion object {

        fun create(parent: ViewGroup, adManager: AdManager, section: Section): VastAdViewHolder {
            return VastAdViewHolder(PersistentVideoAdView(parent.context, LayoutRes.persistent_video_ad), adManager, section)
        }
    }
}
