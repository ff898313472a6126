/*
 * Binds a topic header made of a subsections bar, a title prefixed with a hash mark, and a
 * followers count loaded asynchronously. bind shows the bar only when subsections exist, then
 * reads the title and the follower metric from the parent section, or from the bound section when
 * there is no parent. The count arrives through a subscription on the item view, and each bind
 * starts a new subscription.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.util.observeOnMainThread
import app.util.setTextOrHide
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.FeedItemUtils
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.space.QuaraVanSubsectionsBar
import app.feed.SectionActions
import app.feed.bindToView
import app.feed.prefixWithHashmark
import app.R.id as IdRes
import app.R.layout as LayoutRes
import rx.ResultSubscriber
import quaravan.QuaraVanView as ViewStateStore

/**
 * [PackageViewHolder] managing the Topic cover which is backed by a [QuaraVanSubsectionsBar].
 */
internal class TopicHeaderViewHolder(
    parent: ViewGroup,
    private val subsectionsBarState: ViewStateStore.ParcelableHolder?,
    private val actionHandler: SectionActions
) : PackageViewHolder(
    LayoutInflater.from(parent.context).inflate(
        LayoutRes.topicHeader,
        parent, false
    )
), ActivePageRecyclerViewWrapper.HeaderVisibilityAware {
    private val titleView: TextView = itemView.findViewById(IdRes.topicTitle)
    private val followersCountView: TextView = itemView.findViewById(IdRes.topicFollowersCount)
    private val subsectionsBar: QuaraVanSubsectionsBar = itemView.findViewById(IdRes.topicSubsectionsBar)

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast smart-casts packageItem for the rest of bind and throws ClassCastException for
        // any other item.
        packageItem as TopicHeaderItem
        if (!packageItem.subsections.isNullOrEmpty()) {
            subsectionsBar.setSubsectionBarVisible(true)

            // The bound section's remote id marks the current subsection, and bar clicks go to the
            // section actions.
            val currentSelectionId = section.remoteId

            // do the data binding
            subsectionsBar.bindSubsections(
                packageItem.subsections, currentSelectionId, subsectionsBarState,
                actionHandler::onClickSubsection
            )
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }

        val parentSection = packageItem.parentSection ?: section
        val displayTitle = parentSection.displayTitle
        // A null display title sets the title text to null.
        titleView.text = displayTitle?.prefixWithHashmark()

        // get the follower metric and update the followers count
        parentSection.getMetricObservable(
            metricName = "follower"
        )
            .map { metricResult ->
                (metricResult.value as Metric?)?.let { followerMetric ->
                    FeedItemUtils.formatMetricLabel(
                        itemView.context,
                        followerMetric
                    )
                } ?: ""
            }
            .observeOnMainThread()
            .doOnNext { capitalizedFormattedTitle -> setFollowersCount(capitalizedFormattedTitle) }
            .bindToView(itemView)
            .subscribe(ResultSubscriber())
    }

    private fun setFollowersCount(capitalizedFormattedTitle: String) =
        followersCountView.setTextOrHide(capitalizedFormattedTitle)
}
