/*
 * Renders a group section's header: title, author description, a background image and a metric
 * bar. bind fills the text and image right away, then loads sidebar groups on the computation
 * scheduler and keeps the magazine groups marked for the sidebar. Back on the main thread, it
 * feeds the metrics of the first such group that has any into the bar. Tapping the contributors
 * metric opens the full member list unless the current user has opted out.
 */
package app.groupjoin

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import kj.ImageLoader
import app.feed.getActivity
import app.util.getColor
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.showViewAllMembers
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes

class SectionHeaderView(context: Context) : FrameLayout(context) {
    private val titleTextView by bindView<TextView>(IdRes.community_group_header_title)
    private val subtitleTextView by bindView<TextView>(IdRes.community_group_header_subtitle)
    private val backgroundImageView by bindView<FLMediaView>(IdRes.community_group_header_background)
    private val metricBar by bindView<MetricBar>(IdRes.community_group_header_metric_bar)

    init {
        // Inflating into this view comes first, so the bound child views exist when the lines
        // below read them.
        LayoutInflater.from(context).inflate(LayoutRes.community_group_header, this)
        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            if (FlipboardManager.instance.isTablet) resources.getDimensionPixelOffset(DimenRes.header_top_margin) else 0
        // Both colors use the same resource, so a metric's text looks the same whether selected or
        // not.
        metricBar.selectedTextColor = getColor(context, ColorRes.metric_bar_text)
        metricBar.unselectedTextColor = getColor(context, ColorRes.metric_bar_text)
    }

    private fun filterMagazineGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        // A group is kept only when its usageType is "magazines", at least one render hint has
        // type "sidebar", and items is non-null; an empty input gives an empty result.
        return sidebarGroups
            .filter { group ->
                group.usageType == "magazines"
                        && group.renderHints.any { it.type == "sidebar" }
                        && group.items != null
            }
        }

    private fun updateMetrics(sidebarGroups: List<SidebarGroup>) {
        // Only the first group with a non-empty metrics list is used; if no group has metrics, the
        // bar is left as it was.
        sidebarGroups.firstOrNull { group -> !group.metrics.isNullOrEmpty() }
            ?.let { group ->
                metricBar.addMetrics(group.metrics.orEmpty()) { false }
            }
    }

    fun bind(section: Section) {
        titleTextView.setTextOrHide(section.displayTitle)
        subtitleTextView.setTextOrHide(section.meta.authorDescription)
        // No image request is made when imageUrl is null.
        section
            .imageUrl
            ?.let { imageUrl ->
                ImageLoader.newRequestBuilder(context)
                    .load(imageUrl)
                    .into(backgroundImageView)
            }

        // The empty subscribe handlers ignore both items and errors, so a failed load just leaves
        // the metric bar without new metrics.
        section.getSidebarGroups()
            .observeOnComputation()
            .map { groups ->
                filterMagazineGroups(groups)
            }
            .observeOnMainThread()
            .doOnNext { groups ->
                updateMetrics(groups)
            }
            .subscribe({ }, { })

        // Replaced on each bind with a listener for the latest section; metric types other than
        // "contributors" do nothing.
        metricBar.onMetricClickListener = { type ->
            if (!FlipboardManager.instance.currentUser.isOptedOut) when (type) {
                "contributors" -> showViewAllMembers(getActivity(), section, "layout")
            }
        }
    }
}
