/*
 * Shows a magazine cover header. bind reads a CoverPackage, loads its image, sets the title,
 * subtitle and contributor names, and fills the metric bar from cached or freshly fetched
 * commentary. While the view is attached, it also listens on the section event bus for
 * ContributorsChanged events whose section matches the bound cover. It rebuilds the contributor
 * list on the io scheduler and updates the author line on the main thread. Tapping the author
 * opens the magazine cover through the section actions.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kj.ImageLoader
import app.feed.SectionActions
import app.feed.bindToView
import app.feed.joinAuthorNames
import app.model.Contributor
import app.util.getThemeData
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import app.util.setTextOrHide
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.FeedItemUtils
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.ResultSubscriber
import app.feed.item.SectionCoverItem
import app.R.attr as ColorRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes

/**
 * Viewholder for magazine section covers.
 */
internal class MagazineViewHolder(parent: ViewGroup,
                                  private val actionHandler: SectionActions)
    : ItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.magazine_header, parent, false)), ActivePageRecyclerViewWrapper.HeaderVisibilityAware {

    private val imageContainer: View = itemView.findViewById(IdRes.magazine_image_container)
    private val image: FLMediaView = itemView.findViewById(IdRes.magazine_image)
    private val title: TextView = itemView.findViewById(IdRes.magazine_title)
    private val author: TextView = itemView.findViewById(IdRes.magazine_author)
    private val subtitle: TextView = itemView.findViewById(IdRes.magazine_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(IdRes.magazine_metric_bar)
    /**
     * Set on every bind. The event filter and the contributor lookup both read it, so bind must
     * run before a ContributorsChanged event is checked, or the lateinit access throws.
     */
    private lateinit var coverItem: SectionCoverItem<FeedItem>

    init {

        val context = itemView.context
        metricBar.unselectedTextColor = getThemeData(context, ColorRes.metric_bar_unselected_text)

        author.setOnClickListener { onAuthorClicked(it) }

        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {

            override fun onViewAttachedToWindow(v: View) {
                // A fresh subscription is made on each attach. The contributor lookup runs after
                // subscribeOnIo, and the author text change after observeOnMainThread.
                Section.FACTORY.eventBus()
                    .observable()
                    .filter { isCoverSection(it) }
                    .subscribeOnIo()
                    .map { contributorsFor(it) }
                    .observeOnMainThread()
                    .doOnNext { contributors -> showContributors(contributors) }
                    .bindToView(itemView)
                    .subscribe(ResultSubscriber())
            }

            override fun onViewDetachedFromWindow(v: View) {
            }

            // Only ContributorsChanged events pass, and only when the event's section remoteId
            // equals the bound cover's sectionId; every other event type is dropped.
            private fun isCoverSection(sectionEvent: Section.SectionEvent): Boolean {
                return when (sectionEvent) {
                    is Section.SectionEvent.ContributorsChanged -> sectionEvent.section.remoteId == coverItem.sectionId
                    else -> false
                }
            }

            private fun contributorsFor(sectionEvent: Section.SectionEvent): List<Contributor> {
                val section = sectionEvent.section
                return FeedItemUtils.getContributorList(section, coverItem.legacyItem)
            }

            private fun showContributors(contributors: List<Contributor>) {
                author.setTextOrHide(contributors.joinAuthorNames(itemView.context))
            }
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {

        val coverPackage = packageItem as CoverPackage
        coverItem = coverPackage.coverItem()
        val context = itemView.context

        // The image container is shown only for a package that is not hidden and has an image URL;
        // otherwise it is collapsed.
        if (!coverPackage.isHidden && coverPackage.imageUrl() != null) {
            imageContainer.visibility = View.VISIBLE
            // If the load fails, the image is replaced with the error drawable on the main thread.
            ImageLoader.newRequestBuilder(context)
                .load(coverPackage.imageUrl())
                .intoObservable(image)
                .bindToView(itemView)
                .observeOnMainThread()
                .doOnError { image.setImageResource(DrawableRes.image_load_error) }
                .subscribe(ResultSubscriber())
        } else {
            imageContainer.visibility = View.GONE
        }

        title.text = coverPackage.title()
        subtitle.setTextOrHide(coverPackage.subtitle())

        // Contributors are also computed at bind time, so the author line is filled before any
        // ContributorsChanged event arrives.
        val contributors = FeedItemUtils.getContributorList(section, coverItem.legacyItem)
        author.setTextOrHide(contributors.joinAuthorNames(context))

        //Updating metrics
        val fi = coverItem.legacyItem
        val profileMetrics = fi.commentary.profileMetrics
        // Cached metrics are reused unless shouldFetchActivity says the current time calls for a
        // refetch; in that case commentary is requested again.
        if (profileMetrics != null && !fi.shouldFetchActivity(System.currentTimeMillis())) {
            //we have commentary cached with metrics, and it's not time to refetch, so display it
            showMetrics(profileMetrics)
        } else {
            val activityId = fi.socialActivityId
            // With no social activity id, nothing is fetched and the metric bar is left unchanged.
            if (activityId != null) {
                FlipboardManager.instance.fetchCommentary(listOf(activityId)) {
                    val metrics = it.profileMetrics
                    if (metrics != null) {
                        // The fetched metrics are posted to the UI thread before the metric bar is
                        // touched.
                        FlipboardManager.instance.runOnUiThread { showMetrics(metrics) }
                    }
                }
            }
        }
    }

    /**
     * Shows at most the first four metrics; for example, six metrics give entries 0 to 3, and two
     * metrics give both.
     */
    private fun showMetrics(profileMetrics: List<Metric>) {
        metricBar.addMetrics(profileMetrics.subList(0, Math.min(4, profileMetrics.size))) { false }
    }

    private fun onAuthorClicked(it: View) {
        actionHandler.openMagazineCover()
    }
}
