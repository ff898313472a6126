/*
 * Builds a full-width FrameLayout, full height only for full-page ads and themed with the
 * background attribute, then binds into it the view that the ad item's adHolder already owns,
 * giving it the AdManager when it is an MraidAdContainerView.
 */
package app.feed.holders

import android.view.ViewGroup
import android.widget.FrameLayout
import app.R
import flipboard.gui.MraidAdContainerView
import flipboard.service.AdManager
import flipboard.service.Section
import app.util.getThemeData

class MraidAdViewHolder(private val containerView: ViewGroup, private val adManager: AdManager) : ItemViewHolder(containerView) {
    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, isFullPageAd: Boolean = false): MraidAdViewHolder {
            val context = parent.context
            val view = FrameLayout(context)
            val layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (isFullPageAd) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            )
            view.layoutParams = layoutParams
            view.setBackgroundColor(context.getThemeData(R.attr.background))
            return MraidAdViewHolder(view, adManager)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val adHolder = (packageItem as MraidAdItem).adHolder
        val view = adHolder.view
        if (view is MraidAdContainerView) {
            view.adManager = adManager
        }
        (view.parent as? ViewGroup)?.removeView(view)
        // The ad view is first detached from any earlier parent, since Android allows one parent
        // per view, and the container is emptied so a recycled holder shows one ad.
        containerView.removeAllViews()
        containerView.addView(view)
    }
}
