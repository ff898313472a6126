/*
 * Builds the TV home screen: a vertical list of content groups with pull-to-refresh, an optional
 * logo and a following button. A load starts from a UserRequest bus event, a pull to refresh or
 * setTitleAndButton. Each load fetches the premium content guide while updating the configured
 * groups' sections, zips both results and passes groups, sections and the premium sections to
 * TvContentAdapter. Clicks reach a listener that opens section links or items.
 */
package app.feed.section

import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.R
import app.feed.item.ContentItem
import app.feed.ThanksHelper
import app.feed.bindToView
import app.feed.isPremiumSection
import rx.ResultSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.gui.PopoverContent
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.openItem
import flipboard.model.ConfigContentGuide
import flipboard.model.FeedItem
import flipboard.model.FlipboardTvContentGroup
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.service.TitlesChangedRequest
import flipboard.service.UserHolder
import flipboard.service.UserManager
import flipboard.service.UserRequest
import flipboard.tv.FlipboardTvTocActivity
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.core.Observable

/**
 * Implements PopoverContent, so a host shows it through view and may call setTitleAndButton and
 * hide.
 */
class TvHomeView(val activity: BaseActivity, shouldShowHomeLogo: Boolean) : ConstraintLayout(activity), PopoverContent {
    interface TvHomeListener {
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
        fun onItemClick(item: ContentItem<FeedItem>, sectionId: String, itemView: View)
    }

    private val contentView: View

    private val listener: TvHomeListener
    private val followingButton: View
    private val adapter: TvContentAdapter
    private val swipeRefresh: SwipeRefreshLayout

    /**
     * True from the start of loadContents until the zipped load finishes or fails; any load
     * request made meanwhile is ignored.
     */
    private var loading = false

    init {
        // With attachToRoot true, inflate returns this view, so contentView is the TvHomeView
        // itself and the params below make it fill its parent.
        contentView = LayoutInflater.from(activity).inflate(R.layout.view_tv_home, this, true)
        contentView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        val logoView = contentView.findViewById<View>(R.id.flipboard_tv_home_logo)
        val logoDivider = contentView.findViewById<View>(R.id.flipboard_tv_home_divider)
        logoView.visibility = if (shouldShowHomeLogo) View.VISIBLE else View.GONE
        logoDivider.visibility = if (shouldShowHomeLogo) View.VISIBLE else View.GONE

        listener = object : TvHomeListener {
            override fun onSectionLinkClick(sectionLink: ValidSectionLink) {
                // A link whose remoteId equals the configured local TV id opens the local TV
                // activity instead of a section.
                if (sectionLink.remoteId == FlipboardSettings.config.flipboardTvLocalRemoteId) {
                    FlipboardLocalTvActivity.launcher.start(activity)
                } else {
                    val launcher = SectionLauncher.factory.fromValidLink(sectionLink)
                    launcher.launch(activity, "flipboard_tv_home")
                }
            }

            override fun onItemClick(item: ContentItem<FeedItem>, sectionId: String, itemView: View) {
                val section = FlipboardManager.instance.currentUser.findSection(sectionId)
                item.openItem(section, 0, activity = activity, openInBrowser = false, clickedView = itemView, navFrom = "flipboard_tv_home")
            }
        }

        followingButton = contentView.findViewById(R.id.flipboard_tv_following_button)
        followingButton.setOnClickListener { onFollowingClick(it) }

        adapter = TvContentAdapter(activity, listener)
        swipeRefresh = contentView.findViewById(R.id.swipe_refresh)
        swipeRefresh.setColorSchemeResources(R.color.flipboard_dark_blue)
        swipeRefresh.setOnRefreshListener { onRefresh() }

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Nothing is loaded here; the first load waits for a UserRequest event, a refresh or
        // setTitleAndButton.
        updateFollowingVisibility()

        UserManager.bus.events().observeOnMainThread().doOnNext { onEvent(it) }.bindToView(contentView).subscribe()
    }

    private fun onEvent(event: UserHolder) {
        when (event) {
            is UserRequest -> loadContents()
            is TitlesChangedRequest -> updateFollowingVisibility()
            else -> {}
        }
    }

    private fun onFollowingClick(view: View) {
        FlipboardTvTocActivity.start(activity, "flipboard_tv_home")
    }

    private fun loadContents() {
        // Guards against overlapping loads; the spinner is shown even when the load came from
        // setTitleAndButton rather than a pull.
        if (loading) return
        loading = true
        swipeRefresh.isRefreshing = true

        val groups = if (ThanksHelper.isThanksAccount()) FlipboardSettings.config.flipboardTvHomeContents else FlipboardSettings.config.flipboardTvHomeContentsNoSub

        // Receives the sections once the feed update below has finished
        val sectionsSubject = BehaviorSubject.create<List<Section>>().toSerialized()
        // zip emits only after both the guide request and the feed update have produced a value,
        // pairing the first of each; doFinally then clears loading and the spinner whether the
        // stream completes or errors.
        val zipObservable = Observable.zip(
            FlipboardManager.instance.flapClient.contentGuideApi.fetchPremiumContentGuide().subscribeOnIo(),
            sectionsSubject
        ) { guide: ConfigContentGuide, sections: List<Section> -> guide to sections }
        zipObservable.observeOnMainThread()
            .doOnNext { onContentsLoaded(groups, it) }
            .doFinally { onLoadingFinished() }
            .subscribe(ResultSubscriber())

        // Groups with no remoteId, and ids that match none of the current user's sections, are
        // dropped, so only existing sections are updated.
        val sectionIds = groups.mapNotNull { it.remoteId }
        val sections = sectionIds.mapNotNull { FlipboardManager.instance.currentUser.findSection(it) }
        FeedUpdater.updateSections(sections, true, false, 30, updateFeedObserver = sectionsSubject)
    }

    private fun onContentsLoaded(groups: List<FlipboardTvContentGroup>, result: Pair<ConfigContentGuide, List<Section>>) {
        val contentGuide = result.first
        val sections = result.second
        // The first guide section in the premium group supplies its sections; with no guide
        // sections or no match, the adapter gets null.
        val premiumGroup = contentGuide.sections?.find { it.isGroup("premium") }
        adapter.setContents(groups, sections, premiumGroup?.sections)
    }

    private fun onLoadingFinished() {
        loading = false
        swipeRefresh.isRefreshing = false
    }

    private fun onRefresh() {
        loadContents()
    }

    private fun updateFollowingVisibility() {
        val subs = FlipboardManager.instance.currentUser.sections

        // Shown only when at least one of the user's sections is a premium section; with no
        // sections the button is hidden.
        followingButton.visibility = if (subs.any { it.isPremiumSection }) View.VISIBLE else View.GONE
    }

    /**
     * The title and button text are ignored; this call only starts a load.
     */
    override fun setTitleAndButton(title: String?, buttonText: String?) {
        loadContents()
    }

    override fun hide() {
        // No-op
    }

    override val view: View
        get() = contentView
}
