/*
 * Shows the signed-in user's profile as a header, a metric bar and a two-page ViewFlipper that
 * holds a magazine grid and a storyboard grid. Metric counts are first seeded from values cached
 * in SharedPreferences, then replaced by remote ones fetched in refreshProfile, which writes them
 * back to the cache for the next construction. setTitleAndButton, called through PopoverContent,
 * is what triggers that refresh, while onAttachedToWindow listens for user and bus events that
 * reload magazines or rebind the header. setContentPage is the only place that switches pages, and
 * currentPage is the shared state it keeps that metric clicks and refreshCurrentGrid read.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import analytics.ViewHistoryHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.feed.AdLauncher
import app.feed.SignInFlow
import app.feed.activity
import app.feed.bindToView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.BaseActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.MetricBar
import flipboard.gui.PopoverContent
import flipboard.gui.bind
import flipboard.gui.bindString
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.SheetConfig
import flipboard.history.ViewHistoryActivity
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.ListStoryboardsResponse
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppPreferences
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.MagazineRequest
import flipboard.service.PrimaryUserSession
import flipboard.service.Section
import flipboard.service.TitlesChangedRequest
import flipboard.service.UserManager
import flipboard.service.UserRequest2
import flipboard.service.UserSession2
import flipboard.toolbox.usage.UsageEvent
import followers.FollowersListView
import onboarding.OnboardingUtil
import app.R
import rx.ResultSubscriber
import app.toc.MagazineGridController
import app.toc.MagazineGridItem
import app.toc.TocSectionView
import app.util.StringFormatter
import app.util.getColor
import app.util.observeOnMainThread
import app.util.subscribeOnIo

/**
 * onShareProfile runs after a share sheet has been requested from the header share button, and it
 * defaults to doing nothing.
 */
class ProfileView(context: Context, private val onShareProfile: () -> Unit = {}) : CoordinatorLayout(context), PopoverContent {
    private val headerSettingsButton: View by bind(R.id.profile_header_settings)
    private val headerFindFriendsButton: View by bind(R.id.profile_header_find_friends)
    private val headerShareProfileButton: View by bind(R.id.profile_header_share)
    val profileHeaderView: ProfileHeaderView by bind(R.id.profile_header)

    private val feedActionsViewModel: FeedActionsViewModel by activity.viewModels()
    private val metricBar: MetricBar by bind(R.id.profile_metric_bar)
    // Assigned in init rather than bound, because the grid wraps a RecyclerView created in code
    // and then added to the flipper.
    private val magazineGrid: MagazineGridController
    private val storyboardsGrid: TocSectionView
    private val headerViewHistoryButton: View by bind(R.id.profile_header_view_history)
    private val viewFlipper: ViewFlipper by bind(R.id.profile_view_flipper)
    private val galleNexFab: FloatingActionButton by bind(R.id.create_magazine_fab)
    // Starts as MAGAZINES, and init applies it with force so the flipper, the floating button and
    // the selected metric agree with it from the start.
    private var currentPage = FullPageCoverPackage.MAGAZINES
    private val preferences = AppPreferences.sharedPreferences
    // Non-null only while the pending sign-in prompt is inflated. onUserChanged uses it to remove
    // the prompt and then clears it.
    private var loginPromptView: View? = null

    private val followersCountFormat: String by bindString(R.string.followers_count_format)

    init {
        // Inflated before anything else, because every later step reaches views declared in this
        // layout.
        LayoutInflater.from(context).inflate(R.layout.section_header_ad, this)

        profileHeaderView.setOnProfileClickListener { context.startActivity(Intent(context, UpdateAccountActivity::class.java)) }

        profileHeaderView.setOnFollowersClickListener {
            val bottomSheet = BottomSheetDialog(context)
            val user = FlipboardManager.instance.currentUser
            // If no account is found, account?.name passes null as the name to the followers list.
            val account = user.findAccountByService("flipboard")
            bottomSheet.setContentView(
                FollowersListView(context, user.uid, account?.name).contentView
            )
            bottomSheet.show()
            UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
        }

        profileHeaderView.bindAccount(context)

        headerSettingsButton.setOnClickListener { FLPreferenceActivity.LAUNCHER.launch(context) }
        headerFindFriendsButton.setOnClickListener {
            AdLauncher.openFindFriends(activity, FlipboardManager.instance.currentUser.uid, "profile")
        }
        // Nothing happens when the current user has no account for the service, so onShareProfile
        // fires only after a share was actually handed to the view model.
        headerShareProfileButton.setOnClickListener {

            val account = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
            if (account != null) {
                val section = Section(account)
                feedActionsViewModel.handleShareAction(SectionNavigation(activity, section, "profile"), SheetConfig.SectionSheetConfig(section, R.string.share))

                onShareProfile()
            }
        }

        // The predicate is true only for magazineCount and packageCount, and only while the
        // account exists. For articles, favorite and videos it is always false.
        metricBar.addMetrics(
            listOf(
                Metric("articles"),
                Metric("favorite"),
                Metric("magazineCount"),
                Metric("packageCount"),
                Metric("videos")
            )) { metricType -> !FlipboardManager.instance.currentUser.isFlipboardAccountMissing && "articles" != metricType && "favorite" != metricType && "videos" != metricType }

        // populate metrics with locally cached values until we receive authoritative remote values
        metricBar.updateMetricValue("favorite", preferences.getInt("local_like_count", 0))
        // Missing keys fall back to 0. favorite and articles use the plain update, while
        // packageCount and videos pass hideIfEmpty = true.
        metricBar.updateMetricValue("articles", preferences.getInt("local_flip_count", 0))
        metricBar.setMetricValue("packageCount", preferences.getInt("local_storyboard_count", 0), true)
        metricBar.setMetricValue("videos", preferences.getInt("local_video_count", 0), true)

        val magazineRecyclerView = RecyclerView(context)
        // The callback sets magazineCount to allMagazines().size plus the total the grid reports,
        // so 3 magazines and a total of 2 show 5. loadMagazines later overwrites it with its own
        // sum.
        magazineGrid = MagazineGridController(magazineRecyclerView, true, true) { total ->
            metricBar.updateMetricValue("magazineCount", FlipboardManager.instance.currentUser.allMagazines().size + total)
        }
        magazineGrid.setItemListener(GridItemClickHandler())
        // SRC_IN tints the icon's opaque pixels white and keeps its shape.
        galleNexFab.drawable.setColorFilter(getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
        galleNexFab.setOnClickListener {
            // The context must be a BaseActivity at this point, because the cast requires it.
            showGalleNexOptions(context as BaseActivity, false, "profile")
        }

        storyboardsGrid = TocSectionView(context) { tocSection ->
            val contentSection = SectionLauncher.fromTocSection(tocSection)
            contentSection.launch(context, "profile")
        }

        // The order of these two addView calls fixes the flipper's child indices, magazines first
        // and storyboards second, and setContentPage selects between them through
        // contentPage.index.
        viewFlipper.addView(magazineRecyclerView)

        viewFlipper.addView(storyboardsGrid.recyclerView)

        // force is needed because currentPage already equals MAGAZINES. Since the page does not
        // change, no usage event is logged here.
        setContentPage(currentPage, true)

        // While a sign-in is pending, the prompt stub is inflated and the share button is hidden.
        // A completed login or sign-up switches back to magazines and reloads all data.
        if (SignInFlow.hasPendingSignIn()) {
            val loginPromptView = findViewById<ViewStub>(R.id.profile_login_prompt_stub).inflate()
            loginPromptView.findViewById<View>(R.id.section_header_ad_login_flipboard).setOnClickListener {
                AccountLoginActivity.startLogin(
                        activity,
                        "profile",
                        requestCode = 1234
                ) { result ->
                    if (result.isSignUpOrLoginCompleted) {
                        setContentPage(FullPageCoverPackage.MAGAZINES, true)
                        refreshProfile()
                    }
                }

            }
            this.loginPromptView = loginPromptView
            headerShareProfileButton.visibility = View.GONE
        }

        // Every tap is ignored while the account is missing. For magazineCount and packageCount, a
        // tap on the page already shown makes setContentPage return false, so the grid scrolls to
        // the top instead.
        metricBar.setOnMetricClickListener { metricType ->
            val user = FlipboardManager.instance.currentUser
            if (user.isFlipboardAccountMissing) return@setOnMetricClickListener
            when (metricType) {
                "favorite" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                    if (user.uid != null) {
                        AdLauncher.openLikes(context, user.uid, "profile")
                    }
                }
                "articles" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                    val account = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
                    if (account != null) {
                        val section = Section(account)
                        val contentSection = SectionLauncher.fromSection(section)
                        contentSection.launch(context, "profile")
                    }
                }
                "magazineCount" -> {
                    if (!setContentPage(FullPageCoverPackage.MAGAZINES)) {
                        magazineGrid.scrollToTop()
                    }
                }
                "packageCount" -> {
                    if (!setContentPage(FullPageCoverPackage.STORYBOARDS)) {
                        storyboardsGrid.scrollToTop()
                    }
                }
                "videos" -> {
                    val profileVideos = user.uid
                    if (profileVideos != null) {
                        // The uid is embedded in a section id whose slashes are percent-encoded,
                        // and nothing is launched when the uid is null.
                        val id = "flipboard/list%2Fvideos%2F$profileVideos"
                        val contentSection = SectionLauncher.fromSectionIdWithUsage(id)
                        contentSection.launch(activity, "profile")
                    }
                }
            }
        }

        // Opens the view history and logs a tap with nav_from set to the same source string that
        // is passed to the activity.
        headerViewHistoryButton.setOnClickListener {
            ViewHistoryActivity.start(context, "profile_icon_button")
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.nav_from, "profile_icon_button")
            event.submit()
        }
    }

    // Only scrolls the visible grid back to the top and does not reload it.
    fun refreshCurrentGrid() {
        when (currentPage) {
            FullPageCoverPackage.MAGAZINES -> magazineGrid.scrollToTop()
            FullPageCoverPackage.STORYBOARDS -> storyboardsGrid.scrollToTop()
            else -> {
            }
        }
    }

    // Each time the popover is shown, this logs an enter event with the given nav_from, refetches
    // every metric and grid, and may show the history tooltip.
    override fun setTitleAndButton(title: String?, navFrom: String?) {
        // Log a usage 'enter' event for Profile
        val usage = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
        refreshProfile()

        ViewHistoryHelper.showEduTooltip(headerViewHistoryButton)
    }

    // Hiding needs no cleanup here, because the subscriptions are tied to the view instead.
    override fun hide() { }

    override val view: ProfileView = this

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Both streams are observed on the main thread and bound to this view, so the handlers
        // touch views directly.
        OnboardingUtil.userChanged.events().observeOnMainThread().doOnNext { onUserChanged() }.bindToView(this).subscribe()

        val profileIntent = UserManager.bus.events()
        profileIntent.observeOnMainThread().doOnNext { profileEvent ->
            when (profileEvent) {
                is BoardRequest -> loadMagazines(profileEvent.boardRemoteId)
                is MagazineRequest -> loadMagazines(profileEvent.magazineRemoteId)
                is UserRequest2 -> loadMagazines(null)
                is TitlesChangedRequest -> metricBar.updateMetricValue("follow", FlipboardManager.instance.getSectionsList().size - 1)
                is PrimaryUserSession -> profileHeaderView.bindAccount(context)
                is UserSession2 -> {
                    // Only re-reads the cached like and flip counts. The grids are not reloaded
                    // for this event.
                    metricBar.updateMetricValue("favorite", preferences.getInt("local_like_count", 0))
                    metricBar.updateMetricValue("articles", preferences.getInt("local_flip_count", 0))
                }
                else -> {}
            }
        }.bindToView(this).subscribe()
    }

    // Remote metrics are applied through post so that they reach the views on the UI thread. A
    // null or empty metrics list keeps the cached values on screen.
    private fun refreshProfile() {
        val flipboardManager = FlipboardManager.instance
        val flipboardMagazine = "flipboard-_posts_:m:" + flipboardManager.currentUser.uid + "-0"
        flipboardManager.fetchCommentary(listOf(flipboardMagazine)) { commentaryResult: CommentaryResult<FeedItem> ->
            val profileMetrics = commentaryResult.profileMetrics
            if (profileMetrics != null && !profileMetrics.isEmpty()) {
                post { applyProfileMetrics(profileMetrics) }
            }
        }
        loadMagazines(null)
        loadStoryboards()
    }

    // Returns true when the page was applied and false when it is already current and force is
    // off. For example, calling it with STORYBOARDS from MAGAZINES logs an event and returns true,
    // and repeating the call returns false.
    private fun setContentPage(contentPage: FullPageCoverPackage, force: Boolean = false): Boolean {
        if (force || currentPage != contentPage) {
            if (currentPage != contentPage) {
                UsageEvent.create(contentPage.usageType, UsageEvent.EventCategory.profile).submit()
            }
            currentPage = contentPage
            // The floating button shows only on the magazine page, and only for a user whose
            // account exists.
            galleNexFab.visibility = if (contentPage == FullPageCoverPackage.MAGAZINES && !FlipboardManager.instance.currentUser.isFlipboardAccountMissing) View.VISIBLE else View.GONE
            metricBar.selectedMetric = contentPage.metricType
            viewFlipper.displayedChild = contentPage.index
            return true
        }
        return false
    }

    // Once no sign-in is pending, the prompt is detached from its parent, the magazine page is
    // forced and the share button comes back. Without the null check, a second call would try to
    // remove the view again.
    private fun onUserChanged() {
        profileHeaderView.bindAccount(context)

        if (!SignInFlow.hasPendingSignIn() && loginPromptView != null) {
            (loginPromptView!!.parent as ViewGroup).removeView(loginPromptView)
            setContentPage(FullPageCoverPackage.MAGAZINES, true)
            loginPromptView = null

            headerShareProfileButton.visibility = View.VISIBLE
        }
    }

    private fun applyProfileMetrics(profileMetrics: List<Metric>) {
        // magazineCount is dropped because loadMagazines owns that value. follow is dropped as
        // well.
        val profileMetrics = profileMetrics.filter{ it.type != "follow" && it.type != "magazineCount" }

        for (profileMetric in profileMetrics) {
            when (profileMetric.type) {
                "articles" -> {
                    // Each stored count is persisted so that the next construction seeds the bar
                    // with it before any fetch.
                    preferences.edit().putInt("local_flip_count", profileMetric.raw).apply()
                    metricBar.updateMetric(profileMetric)
                }
                "favorite" -> {
                    preferences.edit().putInt("local_like_count", profileMetric.raw).apply()
                    metricBar.updateMetric(profileMetric)
                }

                "packageCount" -> {
                    preferences.edit().putInt("local_storyboard_count", profileMetric.raw).apply()
                    metricBar.setMetric(profileMetric, true)
                }
                "follower" -> {
                    // Followers appear only in the header, as text formatted from the metric's
                    // display value, and nothing is cached for them.
                    profileHeaderView.setFollowersCount(StringFormatter.format(followersCountFormat, profileMetric.value))
                }
                "videos" -> {
                    preferences.edit().putInt("local_video_count", profileMetric.raw).apply()
                    metricBar.setMetric(profileMetric, true)
                }
            }
        }
    }

    // The user's magazine lists are read before the request starts, so the grid shows that
    // snapshot. When focusRemoteId is non-null, the grid scrolls to that item after it is filled.
    private fun loadMagazines(focusRemoteId: String?) {
        val user = FlipboardManager.instance.currentUser
        if (user.isFlipboardAccountMissing) return

        val userMagazines = user.magazines
        val curatedMagazines = user.contributorMagazines

        var smartMagazines: List<TocSection> = emptyList()

        // Only boards with a non-empty boardId and remoteid are kept.
        FlipboardManager.instance.flapClient.client.getBoards().subscribeOnIo().observeOnMainThread().doOnNext { boards ->
            smartMagazines = boards.results.filter { section -> !section.boardId.isNullOrEmpty() && section.remoteid.isNotEmpty() }
        }.doFinally {
            // doFinally runs on success and on error alike, so if getBoards fails the grid still
            // shows the user's own and contributed magazines with an empty board list.
            magazineGrid.showMagazinesAndBoards(userMagazines, curatedMagazines, smartMagazines)
            if (focusRemoteId != null) {
                magazineGrid.scrollToRemoteId(focusRemoteId)
            }
            // The count is the sum of the three lists, so 4 own, 2 contributed and 3 boards give
            // 9.
            metricBar.updateMetricValue("magazineCount", userMagazines.size + curatedMagazines.size + smartMagazines.size)
        }.subscribe(ResultSubscriber())
    }

    private fun loadStoryboards() {
        val user = FlipboardManager.instance.currentUser
        if (user.isFlipboardAccountMissing) return
        val storyboardsRequest = FlipboardManager.instance.flapClient.client.listPackages()
        // A null response or null packages give an empty grid, and packages whose conversion
        // returns null are dropped by mapNotNull.
        storyboardsRequest.subscribeOnIo().observeOnMainThread().doOnNext { listStoryboardsResponse: ListStoryboardsResponse? -> storyboardsGrid.setSections(listStoryboardsResponse?.packages?.mapNotNull { meta -> meta.toTocSection() } ?: emptyList()) }.subscribe(ResultSubscriber())
    }

    // CreateItem taps do nothing here. A MagazineItem with a null remoteId is opened with an empty
    // string.
    private inner class GridItemClickHandler : MagazineGridController.ItemListener {
        override fun onItemSelected(item: MagazineGridItem) {
            if (item !is MagazineGridItem.CreateItem) {
                if (item is MagazineGridItem.MagazineItem) {
                    AdLauncher.openItem(context, item.remoteId.orEmpty(), "profile")
                } else if (item is MagazineGridItem.SectionItem) {
                    val tocSection = item.tocSection

                    val contentSection = SectionLauncher.fromTocSection(tocSection)
                    contentSection.launch(context, "profile")
                }
            }
        }
    }
}

/**
 * These private helpers let the code above set listener properties and forward hideIfEmpty in a
 * setter-call style.
 */
private fun ProfileHeaderView.setOnProfileClickListener(listener: () -> Unit) {
    onProfileClickListener = listener
}

private fun ProfileHeaderView.setOnFollowersClickListener(listener: () -> Unit) {
    onFollowersClickListener = listener
}

private fun MetricBar.setOnMetricClickListener(listener: (String) -> Unit) {
    onMetricClickListener = listener
}

private fun MetricBar.setMetricValue(metricType: String, value: Int, hideIfEmpty: Boolean) = updateMetricValue(metricType, value, hideIfEmpty)

private fun MetricBar.setMetric(metric: Metric, hideIfEmpty: Boolean) = updateMetric(metric, hideIfEmpty)
