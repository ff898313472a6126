/*
 * Shows a profile's header and a bar of its metrics. bind fills the header from the section, puts
 * a placeholder metric in the bar, and subscribes to the section's sidebar groups, replacing the
 * placeholder once metrics arrive. Clicks on the followers count and on any metric both go to the
 * section actions with the metric type, follower for the header.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.ViewGroup
import app.util.StringFormatter
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.Section
import app.feed.SectionActions
import app.feed.bindToView
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import rx.ResultSubscriber

/**
 * [PackageViewHolder] managing the profile cover: the [ProfileHeaderView] together with
 * its [MetricBar].
 */
internal class ProfileHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActions
) : PackageViewHolder(
    LayoutInflater.from(parent.context).inflate(
        LayoutRes.profileHeader,
        parent, false
    )
), ActivePageRecyclerViewWrapper.HeaderVisibilityAware {
    private val profileHeader: ProfileHeaderView = itemView.findViewById(IdRes.profileHeaderView)
    private val metricBar: MetricBar = itemView.findViewById(IdRes.profileMetricBar)

    init {
        profileHeader.setOnFollowersClickListener {
            actionHandler.onMetricClicked("follower")
        }

        metricBar.setOnMetricClickListener { eachMetricType ->
            actionHandler.onMetricClicked(eachMetricType)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        profileHeader.bindSection(section)
        // The placeholder fills the bar until sidebar groups arrive, and applySidebarGroups
        // removes it by this type name.
        metricBar.updateMetric(Metric("placeholder", "", 0, ""))

        section.sidebarGroupsObservable
            .doOnNext { sidebarGroups ->
                applySidebarGroups(
                    sidebarGroups
                )
            }
            .bindToView(itemView)
            .subscribe(ResultSubscriber())
    }

    /**
     * Updates the followers count and the metric bar (selecting the articles stat) from the
     * sidebar groups.
     */
    private fun applySidebarGroups(sidebarGroups: List<SidebarGroup>) {
        // Only the first group with non-null metrics is used. The filter drops the follower metric
        // and, as a side effect, writes its formatted count to the header, and up to four other
        // metrics go to the bar. Example: follower, articles, magazines sets the header count and
        // puts articles and magazines in the bar. The sequence is lazy, so once four metrics are
        // kept the rest are never read, and a follower metric listed after them never reaches the
        // header. With no such group the placeholder stays, and an empty metrics list leaves the
        // bar empty.
        sidebarGroups
            .firstOrNull { sidebarGroup -> sidebarGroup.metrics != null }
            ?.metrics
            ?.asSequence()
            ?.filterNot { eachMetric ->
                (eachMetric.type == "follower")
                    .also { isFollowers ->
                        if (isFollowers) {
                            profileHeader.setFollowersCount(
                                StringFormatter.format(
                                    itemView.resources.getString(StringRes.followersCountFormat),
                                    eachMetric.value
                                )
                            )
                        }
                    }
            }
            ?.take(4)
            ?.toList()
            ?.let { metricList ->
                metricBar.removeMetric("placeholder")
                metricBar.addMetrics(metricList, ArticlesMetricPredicate)
                metricBar.setSelectedMetric("articles")
            }
    }

    /**
     * Matches only the metric type articles and is handed to addMetrics with the list.
     */
    private object ArticlesMetricPredicate : (String) -> Boolean {
        override fun invoke(metricType: String) = "articles" == metricType
    }
}
