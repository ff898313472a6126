package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.service.UserManager
import app.util.SyncListener
import androidx.lifecycle.ViewModelProvider
import app.drawer.TocView
import app.drawer.TocView.TocCategory
import app.drawer.TocView.TocSortOrder
import app.feed.bindToActivity
import app.feed.FlipboardLauncher
import app.feed.CommSeenStore as FeatureFlags
import app.feed.LocationHelper
import app.feed.Logger
import feed.logd
import app.feed.SectionHolder
import app.feed.UserCommsManager
import app.feed.AdLauncher
import app.util.getAndRemoveIntExtra
import app.util.getAndRemoveStringExtra
import app.experiments.SearchMoreTopicsOverride
import app.bridge.GdprConsentManager
import app.onboarding.FirstLaunchManager
import analytics.ViewHistoryHelper
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.StateViewModel
import flipboard.gui.BottomNavUi
import flipboard.gui.HomeCarouselView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.AppPreferences
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import com.google.firebase.perf.FirebasePerformance as PerformanceTracing
import rx.ResultSubscriber
import tracking.UsageTracker
import security.runtime.RuntimeCheck

/**
 * A bottom-navigation activity that displays multiple pages of content in a carousel.
 *
 *
 * To launch this activity, create an intent with [IntentFactory.create] to
 * open the default page, or [IntentFactory.createIntent] to select a page or perform
 * an action such as creating a board immediately.
 */
class HomeCarouselActivity : BaseHomeCarouselActivity() {
    /**
     * Actions available for the home carousel activity.
     *
     */
    sealed class HomeCarouselTarget {
        open class SectionTarget(val sectionId: String) : HomeCarouselTarget()

        /**
         * Navigate to the cover stories section
         *
         */
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")

        /**
         * Navigate to the carousel and immediately create a board
         *
         */
        class CreateBoardTarget : HomeCarouselTarget()

        /**
         * Navigate to page index 2, targeting the specified content guide group ID
         *
         */
        class ContentGuideTarget(val contentGuideGroupId: String? = null) : HomeCarouselTarget()

        /**
         * Navigate to page index 3
         *
         */
        class ThirdPageTarget : HomeCarouselTarget()

        /**
         * Navigate to page index 4
         *
         */
        class FourthPageTarget : HomeCarouselTarget()

        /**
         * Navigate to page index 1
         *
         */
        class FirstPageTarget : HomeCarouselTarget()
    }

    companion object IntentFactory {
        /**
         * An intent factory for navigating to the home carousel activity.
         *
         * @param context Context for activity transitions.
         * @param navFrom A unique identifier for the event causing navigation to the home activity.
         *
         * @return An intent that can be passed to an activity's startActivity method.
         */
        @JvmStatic
        fun create(context: Context, navFrom: String): Intent {
            return createIntent(context, navFrom)
        }

        /**
         * An intent factory for navigating to the home carousel activity.
         *
         * @param context Context for activity transitions.
         * @param navFrom A unique identifier for the event causing navigation to the home activity.
         * @param action The action to take, namely selecting a specific page of the carousel and possibly performing a
         * side effect.
         *
         * @return An intent that can be passed to an activity's startActivity method.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, action: HomeCarouselTarget? = null): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            // NEW_TASK with CLEAR_TASK replaces the whole task, so home becomes the only activity
            // and a fresh onCreate handles the extras.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val carouselTarget = when (action) {
                is HomeCarouselTarget.CreateBoardTarget -> INTENT_EXTRA_HOME_CAROUSEL_TARGET_CREATE_BOARD
                is HomeCarouselTarget.SectionTarget -> {
                    // CoverStoriesTarget is a SectionTarget, so it takes this branch and the
                    // section id goes with the "section" target.
                    intent.putExtra(INTENT_EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID, action.sectionId)
                    INTENT_EXTRA_HOME_CAROUSEL_TARGET_SECTION
                }
                else -> null
            }
            // Always written, so the extra exists even when no target applies; in that case its
            // value is null, and a reader that removes it gets null.
            intent.putExtra(INTENT_EXTRA_HOME_CAROUSEL_TARGET, carouselTarget)
            // A second, independent when: an action sets at most one of carousel target and page
            // index. For example, CreateBoardTarget yields target "create_board" with page 0,
            // while ThirdPageTarget yields a null target with page 3.
            val targetPageIndex = when (action) {
                is HomeCarouselTarget.FirstPageTarget -> 1
                is HomeCarouselTarget.ThirdPageTarget -> 3
                is HomeCarouselTarget.FourthPageTarget -> 4
                is HomeCarouselTarget.ContentGuideTarget -> {
                    intent.putExtra(INTENT_EXTRA_CONTENT_GUIDE_TARGET_GROUP_ID, action.contentGuideGroupId)
                    2
                }
                else -> 0 // start at the default page
            }
            intent.putExtra(INTENT_EXTRA_TARGET_PAGE_INDEX, targetPageIndex)
            return intent
        }

        /**
         * Synchronized because the trace lives in the companion and may be stopped from outside
         * the activity; a second call finds null and does nothing, so a trace is stopped and given
         * attributes at most once.
         */
        @Synchronized
        fun seenContentInCoverStories(addAttributes: Trace.() -> Unit) {
            homeFeedTrace?.let { trace ->
                addAttributes(trace)
                trace.stop()
            }
            // Cleared even when no trace was running, which keeps the stop idempotent.
            homeFeedTrace = null
        }

        private var homeFeedTrace: Trace? = null
    }

    private lateinit var homeCarouselPresenter: HomeCarouselView
    private lateinit var bottomNavUiPresenter: BottomNavUi
    private var isFromFirstLaunch = false
    private var isStartupNav = false // whether the current navigation to home was caused by app start

    /**
     * Lazy so the ViewModelProvider is only asked once the activity is attached; the same view
     * model instance survives configuration changes.
     */
    private val viewModelLazy = lazy { ViewModelProvider(this)[HomeViewModel::class.java] }
    private fun homeViewModel(): HomeViewModel {
        return viewModelLazy.value
    }

    class HomeViewModel(private val branchRepository: BranchRepository) : StateViewModel(), SectionHolder, TocView.TocModel {
        var targetPageIndex: Int = 0

        /** The bottom navigation tab: the target page index, under the name the bottom bar uses. */
        var bottomNavPage: Int
            get() = targetPageIndex
            set(value) {
                targetPageIndex = value
            }
        var carouselTarget: String? = null
        var carouselTargetSectionId: String? = null
        /**
         * Not saved to the bundle, so after process death the initialize block runs again on the
         * restored intent.
         */
        private var initialized = false

        fun getBranchProperties(context: Context): BranchProperties? = branchRepository.getCachedProperties(context)

        fun initialize(initialization: HomeViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }

        // TOC model data.

        /**
         * LinkedHashMap keeps insertion order for the TOC's user defined sort.
         */
        override val sections: MutableMap<Section, String> = LinkedHashMap()
        override val sectionFlags: MutableMap<Section, Boolean> = LinkedHashMap()
        override val sectionViews: MutableMap<Section, SectionViewUsageTracker> = LinkedHashMap()
        override val savedPositions: MutableMap<Section, String?> = LinkedHashMap()
        override var isFiltered = false
        override var preselectedItemOpened = false

        // A filtered list cannot be reordered: its positions are not those of the full list.
        override val isReorderable: Boolean
            get() = sortOrder == TocSortOrder.USER_DEFINED && !isFiltered

        override var navFrom = "home_carousel"
        override var searchText: CharSequence = ""

        override var sortOrder: TocSortOrder = TocSortOrder.USER_DEFINED

        override var category: TocCategory = TocCategory.ALL
    }

    private fun handleBackNavigation(): Boolean {
        // An open bottom sheet is closed first; otherwise the bottom navigation handles back.
        return bottomSheet.isOpen.let { isOpen ->
            if (isOpen) {
                bottomSheet.close()
                true
            } else {
                bottomNavUiPresenter.handleBack()
            }
        }
    }

    private fun showStartupPrompts() {
        // The branches are tried in order and only the first match acts, so at most one prompt is
        // shown per resume. The GDPR prompt takes priority; the other hints are only for app start
        // navigation that did not come from first launch.
        when {
            GdprConsentManager.shouldShowPrompt(this) -> {
                logd("attempting to show GDPR consent prompt")
            }
            // Both flags are cleared in onPause, so this branch can run only on the first resume
            // after creation.
            !isFromFirstLaunch && isStartupNav -> {
                when {
                    showSearchMoreTopicsHint() -> {
                        logd("Showing search more topics hint")
                    }
                    LocationHelper.showLocationPromptIfNeeded(this, "app_launch") -> {
                        logd("showing local topics prompt")
                    }
                    // This branch marks the tip seen instead of showing it, and that still ends
                    // the chain, so the prompts after it are skipped while the flag is off.
                    !FeatureFlags.isEnabled("personalize_for_you") -> {
                        UserCommsManager.markTipSeen("personalize_for_you")
                    }
                    bottomNavUiPresenter.showEducationIfNeeded(ViewHistoryHelper::tryShowViewHistoryEduOnHome) -> {
                        logd("Showing view history EDU")
                    }
                    GdprConsentManager.shouldShowPrompt(this, true) -> {
                        logd("attempting to show GDPR consent prompt, forcing a use of the consent library")
                    }
                }
            }
        }
    }

    private fun showFollowTabTip(tipId: String) {
        // Only this tip id triggers the follow tab tip, which is anchored to the TOC view; other
        // dismissed tips are ignored.
        if (tipId == "follow_tab_tip_id") {
            UserCommsManager.showUserCommById(this, "follow_tab_tip_id", bottomNavUiPresenter.tocView)
        }
    }

    private fun showSearchMoreTopicsHint(): Boolean {
        if (SearchMoreTopicsOverride.isMoreTopicsEnabled() && !FeatureFlags.isEnabled("search_more_topics_tooltip")) {
            homeCarouselPresenter.checkSearchTooltip()
            return true
        }
        return false
    }

    fun getViewModel(): HomeViewModel = homeViewModel()

    override fun getFeedItems(): List<FeedItem>? =
        bottomNavUiPresenter.feedItems

    override fun getScreenName(): String =
        bottomNavUiPresenter.currentPageName

    override fun getSection(): Section? =
        bottomNavUiPresenter.currentSection

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResultLocation(this, requestCode, resultCode, "app_launch")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace is started before super.onCreate so the measured time includes base activity
        // setup; it is held in the companion, so a second onCreate replaces any unstopped trace
        // without stopping it.
        homeFeedTrace = PerformanceTracing.startTrace("Time to home feed content")
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        isFromFirstLaunch = intent.getBooleanExtra("from_first_launch", false)
        val isNewUser = isFromFirstLaunch && intent.getBooleanExtra("new_user", false)
        Logger.main.info("Is from first launch: $isFromFirstLaunch - Is new user: $isNewUser")
        isStartupNav = navFrom == "startup"
        // On first launch the home UI is never built: another screen is started and this activity
        // finishes, so the presenters stay uninitialized; onDestroy and onNewIntent check for
        // that.
        if (FlipboardManager.instance.isFirstLaunch) {
            if (FlipboardManager.instance.isBoxer) {
                FlipboardLauncher.openFlipboard(this, navFrom, "briefing_plus_unknown")
            } else {
                AppPreferences.sharedPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                // The original extras are copied onto the new intent so the next screen receives
                // the same navigation data.
                startActivity(AdLauncher.createIntent(this, navFrom).putExtras(intent))
            }
            finish()
            return
        }
        setBottomSheetEnabled(true)
        // The block runs only on the first onCreate for this view model, so after a configuration
        // change the retained target values are kept and the already removed extras are not read
        // again.
        homeViewModel().initialize {
            // The extras are removed after being read, so a later read of the same intent sees the
            // defaults (0 or null).
            targetPageIndex = intent.getAndRemoveIntExtra(INTENT_EXTRA_TARGET_PAGE_INDEX, 0)
            carouselTarget = intent.getAndRemoveStringExtra(INTENT_EXTRA_HOME_CAROUSEL_TARGET)
            carouselTargetSectionId = intent.getAndRemoveStringExtra(INTENT_EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID)
        }
        homeCarouselPresenter = HomeCarouselView(this, homeViewModel(), savedInstanceState)
        bottomNavUiPresenter = BottomNavUi(
            this,
            homeViewModel(),
            homeCarouselPresenter,
            intent.getStringExtra(INTENT_EXTRA_CONTENT_GUIDE_TARGET_GROUP_ID),
            navFrom
        )
        setContentView(bottomNavUiPresenter.contentView)
        orientationAllowed = false
        // The back listener returns true when it consumed the press, either by closing the bottom
        // sheet or through the bottom navigation.
        addBackPressListener { handleBackNavigation() }
        val launchFrom = intent.getAndRemoveStringExtra("launch_from")
        if (launchFrom == "widget") {
            // track the event
            UsageTracker.trackDeepLink(intent, "auth/flipboard/coverstories", null, null)
        }
        val accountManager = FlipboardManager.instance.currentUser
        if (accountManager.shouldRefreshUserState(System.currentTimeMillis())) {
            accountManager.refreshUserStateNow(null)
        }

        FirstLaunchManager.showTermsDialog(this, "home_carousel")


        // New users skip the branch deep link, so the first session stays on home.
        if (isNewUser) return

        // Handle a branch deep link.
        val properties: BranchProperties? = homeViewModel().getBranchProperties(this)
        if (properties != null) {
            SectionLauncher.fromSectionIdWithUsage(properties.remoteId)
                .launch(this, "branch_deep_link")
        }
    }

    override fun onDestroy() {
        // Guards against the first launch path, where onCreate finished before the presenter was
        // assigned.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.refreshNotifications()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing extra gives page 0 and a null group ID, the default page.
        val targetIndex = intent.getAndRemoveIntExtra(INTENT_EXTRA_TARGET_PAGE_INDEX, 0)

        val target = intent.getAndRemoveStringExtra(INTENT_EXTRA_CONTENT_GUIDE_TARGET_GROUP_ID)
        val navFrom = intent.getAndRemoveStringExtra("flipboard_nav_from")
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.navigateTo(targetIndex, target, navFrom)
        }
    }

    override fun onPause() {
        // clear the first launch and startup flags, so that the next call to onResume isn't impacted by them.
        isFromFirstLaunch = false
        isStartupNav = false
        super.onPause()
    }

    override fun onResume() {
        RuntimeCheck.check(this)
        super.onResume()
        AppPromptManager.showPromptsIfNeeded(this)

        // Defer the startup prompts until the content container is ready.
        contentContainer.post {
            showStartupPrompts()
        }

        // bindToActivity ties the subscription to the activity lifecycle, so subscribing again on
        // each resume does not stack handlers.
        UserCommsManager.dismissQueue.events().bindToActivity(this).doOnNext { tipId ->
            showFollowTabTip(tipId)
        }.subscribe(ResultSubscriber())
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        homeCarouselPresenter.clearPendingAction()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

}

private const val INTENT_EXTRA_TARGET_PAGE_INDEX = "extra_target_page_index"
private const val INTENT_EXTRA_HOME_CAROUSEL_TARGET = "extra_home_carousel_target"
const val INTENT_EXTRA_CONTENT_GUIDE_TARGET_GROUP_ID = "extra_content_guide_target_group_id"
private const val INTENT_EXTRA_HOME_CAROUSEL_TARGET_SECTION = "section"
private const val INTENT_EXTRA_HOME_CAROUSEL_TARGET_CREATE_BOARD = "create_board"
private const val INTENT_EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID = "extra_home_carousel_target_section_id"

/** The tip flags are the seen-flags of the user comms. */
private fun FeatureFlags.isEnabled(id: String) = hasSeen(id)

private val BottomSheetLayout.isOpen: Boolean
    get() = isSheetShowing

private fun BottomSheetLayout.close() = dismissSheet()

private val BottomNavUi.tocView: View
    get() = getTocView()

private fun UserManager.refreshUserStateNow(callback: SyncListener<UserManager, UserManager.SyncStatus, Any>?) = syncState(callback)
