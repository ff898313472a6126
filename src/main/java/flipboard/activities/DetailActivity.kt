/*
 * Shows one feed item full-screen, either as a web page driven by an ArticleController over the
 * layout's FLWebView or as an ImageDetailView placed in the fragment holder. onCreate first checks
 * whether a saved state is too old, whether a section is present and whether the network is
 * disabled, and finishes early if any check fails. It then reads the intent extras and resolves
 * the item from the section or from saved JSON. It logs the open, builds the content view and
 * wires the buttons and the core action bar. Page callbacks then keep the domain label, reader
 * button and action states current. Viewing time is counted in onResume and onPause and reported
 * as an item-viewed event from onDestroy.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.AlarmManager
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import flipboard.detail.WebDetailView as ArticleController
import flipboard.detail.GalleryItemView as ImageDetailView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.gui.FLWebView
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.DialogHelper as ToastHelper
import flipboard.gui.bindView
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedActionsListenerAlt
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.isPersonalized
import flipboard.gui.section.ItemViewHolder
import flipboard.gui.section.SectionInputRequest
import flipboard.gui.section.SectionItemMenus
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SheetConfig
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import analytics.ViewHistoryHelper
import json.JsonMapper
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.onboarding.FirstLaunchManager
import app.R
import app.settings2.FeatureFlagsFragment
import app.util.getColorCompat
import app.mraid.screenWidthDp
import tracking.UsageTracker
import app.feed.ArticleWebViewClient
import app.feed.FeedItemHelper
import app.feed.ImageSaver as HeaderItem
import app.feed.Logger
import app.feed.ReaderEduHelper as ReaderModeHelper
import app.feed.SaveImageChecker
import app.feed.SocialHelper
import util.StartupTracker
import app.feed.recordException

@Suppress("unused")
class DetailActivity : SectionActivityBase() {
    /**
     * Views are looked up lazily by id; each is first touched only after setContentView in
     * onCreate has inflated the layout.
     */
    private val backButton: View by bindView(R.id.back)
    private val sourceDomainTextView: TextView by bindView(R.id.domain)
    private val readerViewButton: ImageView by bindView(R.id.article_mode_toggle)
    private val overflowButton: ImageView by bindView(R.id.overflow)
    private val progressBar: ProgressBar by bindView(R.id.progress)
    private val coreActionsBar: CoreActionsBar by bindView(R.id.action_bar)

    /**
     * Registered on the item at the end of onCreate and removed in onDestroy. The refresh is
     * posted to the action bar so it runs on the view's UI thread. It reuses the current
     * canShowActions value, so a page that reported no content keeps its counts at zero.
     */
    private val commentaryObserver: FeedItem.CommentaryChangedObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            coreActionsBar.post {
                updateActionStates(this@DetailActivity.item, canShowActions)
            }
        }
    }
    /**
     * Stays null when the section has no matching item and there is no saved JSON; onCreate then
     * builds a placeholder item for logging only and does not store it here.
     */
    private var item: FeedItem? = null
    /**
     * A list of exactly one item, or null when there is no item.
     */
    override fun getFeedItems(): List<FeedItem>? = item?.let { listOf(it) }

    /**
     * Set by the web client's visibility callback; readerModeRequested, by contrast, stays true
     * once the user has tapped the toggle and is reported with the item-viewed event.
     */
    private var readerModeActive = false
    private var readerModeRequested = false
    /**
     * True until the first item-viewed event is logged.
     */
    private var isFirstView = true
    /**
     * Both values are in SystemClock.elapsedRealtime milliseconds: onResume stamps
     * resumeTimeMillis and onPause adds the elapsed span to timeSpentMillis.
     */
    private var resumeTimeMillis: Long = 0
    private var timeSpentMillis: Long = 0
    lateinit var navFrom: String
    private var filter: UsageEvent.Filter? = null
    private var openedFromBriefing: Boolean = false
    private var isImageDetail = false
    private var isPromoted = false
    /**
     * Stays -1 unless the intent carries a carousel position.
     */
    private var carouselPosition = -1
    override fun getScreenName() = "item"
    private val viewModel: FeedActionsViewModel by viewModels()
    /**
     * Follows the hasContent flag of the latest page load; the commentary observer and the
     * overflow menu both read it.
     */
    private var canShowActions = true

    private var webController: ArticleController? = null
    /**
     * Drives the progress bar for web loads; it is attached to the controller in loadContentView.
     */
    private val webProgressListener = object : ArticleController.ProgressListener {
        private val animatorListener = ProgressAnimatorListener(this@DetailActivity)

        override fun onLoadStarted() {
            // A new load starts from an empty bar.
            progressBar.progress = 0
        }

        override fun onProgressChanged(progress: Int) {
            // Each update starts its own 100 ms decelerating animation from the bar's current
            // value. All of these animations share one end listener.
            val animator = ObjectAnimator.ofInt(progressBar, "progress", progress)
            animator.duration = 100
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(animatorListener)
            animator.start()
        }
    }

    /**
     * Once an animation ends with the bar at 100, the bar is cleared so that a finished load shows
     * nothing. For example, an end at 100 resets it to 0, while an end at 80 leaves it as it is.
     */
    private class ProgressAnimatorListener(private val activity: DetailActivity) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            if (activity.progressBar.progress == 100) {
                activity.progressBar.progress = 0
            }
        }
    }

    /**
     * Tapping the image closes the screen.
     */
    private fun onImageSingleTap() {
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onReaderModeClicked(view: View) {
        // Set before toggling so the item-viewed event reports that reader mode was asked for,
        // even if the toggle has no effect.
        readerModeRequested = true
        webController?.toggleReaderMode()
        item?.let {
            val event = UsageTracker.createEvent(EventCategory.general, EventAction.tap_action, section, it, it.service)
            event[CommonEventData.nav_from] = "detail"
            event[CommonEventData.type] = EventDataType.reader_mode
            event.submit()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onOverflowClicked(view: View) {
        showOverflowMenu(view)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * Page events from the web client feed the header, the action bar and usage logging.
     */
    private fun createWebViewCallbacks() = object : ArticleWebViewClient.PageEventListener {
        override fun onPageLoadStarted(url: String, hasContent: Boolean) {
            // The label shows the URL's host, or is cleared when the URL does not parse as an HTTP
            // URL.
            sourceDomainTextView.text = url.toHttpUrlOrNull()?.host
            // The reader button stays disabled on each new load until a visibility event reports
            // that reader mode can be shown.
            updateReaderViewButton(false)
            canShowActions = hasContent
            updateActionStates(item, hasContent)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            this@DetailActivity.readerModeActive = visible
            // The button is enabled only if reader content is visible and the helper also reports
            // reader mode as available.
            updateReaderViewButton(visible && ReaderModeHelper.isReaderModeAvailable())
            ReaderModeHelper.applyReaderIcon(this@DetailActivity, readerViewButton)
        }

        override fun onNavigationComplete() {
            this@DetailActivity.item?.let {
                // Logs entry into the web page as link_webenter and adds the item to the view
                // history.
                val event = UsageTracker.createItemEvent(it, section, navFrom, null, carouselPosition, isPromoted, null)
                event.event_category = UsageEvent.EventCategory.general
                event.event_action = UsageEvent.EventAction.link_webenter
                event.submit()
                ViewHistoryHelper.createAndInsertViewHistoryItem(it)
            }
        }

        override fun onVisibleDurationReported(visibleDuration: Long) {
            this@DetailActivity.item?.let {
                // Logs the reported visible duration as time_spent on a link_webview event.
                val event = UsageTracker.createItemEvent(it, section, navFrom, null, carouselPosition, isPromoted, null)
                event.event_category = UsageEvent.EventCategory.general
                event.event_action = UsageEvent.EventAction.link_webview
                event[CommonEventData.time_spent] = visibleDuration
                event.submit()
                ViewHistoryHelper.createAndInsertViewHistoryItem(it)
            }
        }
    }

    /**
     * Returns null only when there is neither an item nor a URL, and onCreate then exits. The web
     * path is taken when there is no item or the item is not an image; otherwise the image path is
     * used. The returned view serves as the target view for flip actions.
     */
    private fun loadContentView(item: FeedItem?, url: String?): View? {
        if (item == null && url == null) {
            return null
        }

        return if (item == null || !item.isImage) {
            findViewById<FLWebView>(R.id.webview).apply {
                visibility = View.VISIBLE
            }.also { webView ->
                webController = url?.let {
                    ArticleController(this, webView, createWebViewCallbacks()).apply {
                        loadUrl(url)
                    }
                } ?: ArticleController(this, webView, item, createWebViewCallbacks())
                progressBar.visibility = View.VISIBLE
                webController?.setProgressListener(webProgressListener)
                // Only for briefing launches, consecutive vertically clamped overscrolls close the
                // screen once five are counted, and any unclamped scroll resets the count. For
                // example, four clamped events followed by an unclamped one bring the count back
                // to 0. If scrollY is 0 when the fifth arrives, the page slides out downward;
                // otherwise it slides out to the right.
                if (openedFromBriefing) {
                    webController?.webView?.scrollListener = object : FLWebView.OnOverScrollListener {
                        private var overScrollCount = 0
                        override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
                            if (clampedY) {
                                overScrollCount++
                                if (overScrollCount >= 5) {
                                    this@DetailActivity.finish()
                                    if (scrollY == 0) {
                                        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_down)
                                    } else {
                                        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right)
                                    }
                                }
                            } else {
                                overScrollCount = 0
                            }
                        }
                    }
                }
            }
        } else {
            // Image items lock orientation and set isImageDetail, so that finish plays the
            // slide-out-left transition.
            orientationAllowed = false
            isImageDetail = true
            ImageDetailView(this, section, item).apply {
                setOnSingleTapListener {
                    this@DetailActivity.onImageSingleTap()
                }
            }.also { imageView ->
                val holder = findViewById<ViewGroup>(R.id.fragment_holder)
                holder.addView(imageView)
                holder.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The "view on web" entry uses the page currently loaded, falls back to the item's source URL,
     * and is left out when neither is present. The remaining entries need an item. Save image also
     * needs actions to be showable and the item to be savable. Show-less and report are left out
     * for briefing launches. Show-less additionally needs a mutable item, or a topic locale
     * together with a personalized section.
     */
    private fun showOverflowMenu(view: View) {
        val p = PopupMenuWrapper(this, view)
        val d = item
        val url = webController?.currentUrl ?: d?.sourceURL
        if (!url.isNullOrBlank()) {
            p.addItemWithId(R.string.view_on_web) {
                SocialHelper.openExternalUri(this, Uri.parse(url))
                d?.let {
                    val event = UsageTracker.createEvent(EventCategory.item, EventAction.tap_view_on_web, section, it, it.service)
                    event[CommonEventData.nav_from] = "detail"
                    event.submit()
                }
            }
        }
        d?.let {
            if (canShowActions) {
                if (SaveImageChecker.isSavable(it)) {
                    p.addItemWithId(R.string.save_image) { HeaderItem.saveImage(this, it, section) }
                }
            }
            if (!openedFromBriefing && (it.canMute || FlipboardManager.instance.isTopicLocale() && section.isPersonalized)) {
                p.addItemWithId(R.string.show_less) {
                    SectionItemMenus.showLessMenu(this, it, section!!, SectionItemMenus.buildReasonText(this, it, section!!, "detail"), "detail")
                }
            }
            if (!openedFromBriefing) {
                p.addItemWithId(R.string.report_button_option) {
                    SectionItemMenus.showReportMenu(this, it, section!!, "detail")
                }
            }
        }
        p.show()
    }

    private fun logItemViewed(item: FeedItem?) {
        item?.let {
            // The web client's total visible time is subtracted from the total screen time. For
            // example, 30000 ms on screen with 20000 ms visible gives 10000 ms. A result that is
            // negative or above AlarmManager.INTERVAL_HALF_DAY (twelve hours) is recorded as an
            // exception and sent as 0.
            var timeSpent = timeSpentMillis - (webController?.webViewClient?.totalVisibleTime ?: 0L)
            if (timeSpent > AlarmManager.INTERVAL_HALF_DAY || timeSpent < 0) {
                recordException(IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=" + timeSpent)
                timeSpent = 0L
            }
            UsageTracker.logItemViewed(it, section, isFirstView, 1, 0, timeSpent, navFrom, null, readerModeRequested, carouselPosition, isPromoted, this.filter)
            // Resetting the counters here means a later call counts only the time after this one.
            isFirstView = false
            timeSpentMillis = 0
            resumeTimeMillis = SystemClock.elapsedRealtime()
        }
    }

    /**
     * When actions cannot be shown, the like, comment and share counts are set to 0 and like is
     * deselected. Whether the section is personalized decides which like and share counts are used
     * and whether those two actions are enabled. With a null item the counts are left untouched,
     * and share and flip remain visible.
     */
    private fun updateActionStates(item: FeedItem?, canShowActions: Boolean) {
        val actionStates = coreActionsBar.coreActionStates
        val isPersonalizedSection = section?.isPersonalized == true

        item?.commentary?.let {
            actionStates.likeState.count = if (canShowActions) it.likeCount(isPersonalizedSection) else 0
            actionStates.commentState.count = if (canShowActions) it.commentCount() else 0
            actionStates.shareState.count = if (canShowActions) it.shareCount(isPersonalizedSection) else 0
        }

        coreActionsBar.coreActionStates.likeState.setIsSelected(canShowActions && item?.isLiked == true)
        // Like is visible only when actions are showable, the item is likeable and the current
        // user is not a guest.
        actionStates.likeState.visible = canShowActions && item?.isLikeable == true && !FlipboardManager.instance.currentUser.isGuest
        actionStates.likeState.enabled = isPersonalizedSection
        actionStates.commentState.visible = canShowActions
        actionStates.shareState.visible = item == null || item.canShareLink
        actionStates.shareState.enabled = isPersonalizedSection
        actionStates.flipState.visible = item == null || item.canShareUrl()
    }

    private fun updateReaderViewButton(isEnabled: Boolean) {
        // Image items have no reader mode, so the button is hidden. Any other item gets the off
        // icon, tinted to match its enabled state.
        if (item?.isImage == true) {
            readerViewButton.visibility = View.GONE
        } else {
            readerViewButton.visibility = View.VISIBLE
            readerViewButton.isEnabled = isEnabled
            readerViewButton.setImageResource(R.drawable.ic_reader_mode_off)
            readerViewButton.imageTintList = ColorStateList.valueOf(getColorCompat(if (isEnabled) R.color.reader_mode_icon_enabled else R.color.reader_mode_icon_disabled))
        }
    }

    private fun markItemRead(item: FeedItem?, section: Section?) {
        // Only items that can be read and are still unread are marked.
        if (item != null && item.canRead && !item.isRead) {
            FlipboardManager.instance.markItemRead(section, item)
            FlipboardManager.instance.markItemRead(section, null)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        webController?.let { webController ->
            val webView = webController.webView
            // Rotation is allowed when there is no web view, when the page sits at its left edge,
            // or when more than one finger is down. For example, a single finger at scrollX 120
            // blocks rotation.
            orientationAllowed = webView == null || webView.scrollX == 0 || ev.pointerCount > 1
        }
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            logger.errorThrowable(e)
            false
        }
    }

    override fun finish() {
        section?.let {
            // Section time is the inherited active time plus the wall-clock span since the
            // inherited resume time, when that time is set (above 0). It is recorded under the
            // section's remote id.
            var timeSpent = activeTime
            if (resumeTime > 0) {
                timeSpent += System.currentTimeMillis() - resumeTime
            }
            SectionViewUsageTracker.record(SectionTimeSpent(it.remoteId, timeSpent))
        }
        // Result code 3 is returned to the caller with an empty intent.
        setResult(3, Intent())
        super.finish()
        if (isImageDetail) {
            overridePendingTransition(0, R.anim.slide_out_left)
        }
    }

    override fun onBackPressed() {
        // Back first navigates the web page's own history, when it has any.
        webController?.let { webController ->
            if (webController.goBackIfPossible()) {
                return
            }
        }

        // Next, the topmost back-stack entry's fragment is removed and the stack is popped at
        // once. The default back handling runs only when neither of these applies.
        if (supportFragmentManager.backStackEntryCount > 0) {
            val fragmentTag = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            val lastFragment = supportFragmentManager.findFragmentById(fragmentTag.id)
            if (lastFragment != null) {
                supportFragmentManager.beginTransaction().remove(lastFragment).commit()
                supportFragmentManager.popBackStackImmediate()
                return
            }
        }

        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Fullscreen mode is applied again after every configuration change.
        applyFullscreen()
    }

    /**
     * Each early return below is paired with a finish(), so a failed check ends the screen before
     * any view is set up.
     */
    @Suppress("DEPRECATION")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The base class may already have decided to finish during its own onCreate.
        if (isFinishing) {
            return
        }

        // check timestamp, disallow restore when out of time range
        if (savedInstanceState != null) {
            // The timestamp is written by onSaveInstanceState. A missing value reads as 0 and
            // skips the check. A state older than the configured maximum age ends the screen
            // instead of being restored.
            val savedTime = savedInstanceState.getLong("state_saved_timestamp")
            if (savedTime > 0 && System.currentTimeMillis() - savedTime >
                    FlipboardSettings.config.itemStateRestoreMaximumAgeIntervalMillis) {
                logger.d("exiting, past max restore time")
                finish()
                return
            }
        }

        val extras = intent.extras
        // no section present
        if (section == null && (extras == null || extras.size() <= 1)) {
            logger.d("exiting, no section present")
            finish()
            return
        }

        // network disabled
        val flipboardManager = FlipboardManager.instance
        // The screen exits only if networking is disabled and the manager's status is also
        // "disabled".
        if (!(flipboardManager.networkManager.isNetworkEnabled) && (flipboardManager.networkManager.status == "disabled")) {
            ToastHelper.showMessage(this, getString(R.string.first_launch_connection_error))
            finish()
            return
        }

        isSwipeToExitEnabled = true

        // The current field value, which is false at this point, is used when the extra is
        // missing.
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing)
        isPromoted = intent.getBooleanExtra("extra_item_promoted", false)
        carouselPosition = intent.getIntExtra("position_in_round_up_item_carousel", -1)
        val dmLaunch = intent.getBooleanExtra("extra_opened_from_widget", false)
        // A widget launch always clears the launched-internally flag.
        launchedByFlipboard = launchedByFlipboard && !dmLaunch

        val itemId = intent.getStringExtra("extra_current_item")
        // The item is first looked up in the section and unwrapped. If that fails, the item is
        // parsed from saved JSON and added to the section, so later lookups in the section find
        // it. The result is null when there is no section.
        item = section?.let {
            val feedItem = it.findItem(itemId)
            feedItem?.let { found -> FeedItemHelper.unwrapActivityItem(found) }
                    ?: savedInstanceState?.getString("state_item_json")?.let { json ->
                        JsonMapper.fromJson(json, FeedItem::class.java)?.also { newItem ->
                            it.addUniqueItems(listOf(newItem))
                        }
                    }
        }

        section?.let {
            if (!launchedByFlipboard && dmLaunch) {
                UsageTracker.attachReferrer(intent, it.remoteId, itemId, item)
            }
        }

        navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        filter = intent.getSerializableExtra("flipboard_filter") as? UsageEvent.Filter
        // This local shadows the field. When no item was found, a placeholder carries the intent's
        // item id, plus an ad placement when the referring ad id is above 0. It is used for
        // marking as read, open logging and view history, while the field stays null.
        val item = item ?: run {
            FeedItem("synthetic-client-unknown-item-type").apply {
                id = itemId
                intent.getIntExtra("extra_referring_ad_id", 0).takeIf { it > 0 }?.let {
                    val ad = Ad().apply {
                        ad_id = it.toString()
                        ad_type = intent.getStringExtra("extra_referring_ad_type")
                    }
                    adHolder = AdManager2.PlacedAd(ad)
                }
            }
        }

        markItemRead(item, section)

        UsageTracker.logItemOpened(item, section, navFrom, null, screenWidthDp, carouselPosition, isPromoted, this.filter)
        ViewHistoryHelper.createAndInsertViewHistoryItem(item)

        // A feature flag chooses between the two layouts.
        setContentView(View.inflate(this, if (FeatureFlagsFragment.isEnabled) R.layout.detail_view_activity_next_gen else R.layout.detail_view_activity, null))

        // The field item is passed here, not the placeholder, so a missing item with no URL gives
        // null.
        val detailView = loadContentView(this.item, intent.getStringExtra("detail_open_url"))

        if (detailView == null) {
            logger.d("exiting, can't find a fitting detailview")
            recordException(IllegalStateException("can't find a fitting detailview"), "section is " + section + ", item id is " + currentItemId + ", extras: " + extras)
            // opened from the widget: start the launch activity instead
            if (dmLaunch) {
                val launchIntent = LaunchActivity.getLaunchIntent(this, navFrom)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(launchIntent)
            }
            finish()
            return
        }

        backButton.setOnClickListener(::onBackClicked)
        updateReaderViewButton(false)
        readerViewButton.setOnClickListener(::onReaderModeClicked)
        overflowButton.setOnClickListener(::onOverflowClicked)

        // Configure Action Bar
        coreActionsBar.centerAllActions = FlipboardManager.instance.isTablet
        coreActionsBar.backgroundAlwaysDark = true
        // Clicks that ask to remove the item are ignored.
        coreActionsBar.onCoreActionClick = { actionType, removeItem ->
            if (!removeItem) {
                val nav = SectionNavigation(this, section, "detail")
                when (actionType) {
                    CoreActionType.LIKE -> {
                        this@DetailActivity.item?.let {
                            viewModel.handleLikeAction(nav, ItemViewHolder.FeedItemViewHolder(it, contentContainer))
                        }
                    }
                    CoreActionType.COMMENT -> {
                        this@DetailActivity.item?.let {
                            viewModel.handleCommentAction(nav, SectionInputRequest.ItemRequest(it))
                        }
                    }
                    CoreActionType.FLIP -> {
                        val itemToShare = this@DetailActivity.item
                        val url = webController?.currentUrl

                        // The item itself is flipped when it is an image or the page still shows
                        // the item's own URL. After in-page navigation, the current URL is flipped
                        // instead, and nothing happens if there is no URL.
                        if (itemToShare != null && (itemToShare.isImage || url == itemToShare.webUrl)) {
                            viewModel.handleFlipAction(nav, FeedActionsListenerAlt.FeedItemTarget(itemToShare, detailView, itemToShare.topicName))
                        } else {
                            // If we have a source URL, use it
                            url?.let {
                                val event = UsageTracker.createSectionEvent(section?.feedType, "detail")
                                event.submit()
                                viewModel.handleFlipAction(nav, FeedActionsListenerAlt.UrlTarget(url, detailView))
                            }
                        }
                    }
                    CoreActionType.SHARE -> {
                        // This uses the same rule as flip. When the page has moved away from the
                        // item, or there is no item, sharing uses a bare item whose source URL is
                        // the current page.
                        val itemToShare: FeedItem = this@DetailActivity.item?.let { item ->
                            val url = webController?.currentUrl
                            if (item.isImage || url == item.webUrl) {
                                item
                            } else {
                                FeedItem().apply { sourceURL = webController?.currentUrl }
                            }
                        } ?: FeedItem().apply { sourceURL = webController?.currentUrl }
                        val config = SheetConfig.ItemSheetConfig(itemToShare)
                        viewModel.handleShareAction(nav, config)
                    }
                    else -> {}
                }
            }
        }
        // Actions start out showable; the first page-load callback narrows this to the page's
        // hasContent value.
        updateActionStates(this.item, true)

        this.item?.let {
            it.addObserver(commentaryObserver)

            val flipboardManager = FlipboardManager.instance
            // A guest opened with the social-card extra is taken straight into the comment flow.
            if (flipboardManager.currentUser.isGuest && intent.getBooleanExtra("extra_open_social_card", false)) {
                viewModel.handleCommentAction(SectionNavigation(this, section, navFrom), SectionInputRequest.ItemRequest(it))
            }
        }

        StartupTracker.markStartupComplete()
        FirstLaunchManager.showTermsDialog(this@DetailActivity, "detail")
    }

    override fun onDestroy() {
        // The observer is removed before the base teardown.
        item?.removeObserver(commentaryObserver)

        super.onDestroy()
        // Since onPause has already run, the logged time includes the final visible stretch.
        // Loading a blank page afterwards stops the page's activity.
        logItemViewed(item)
        webController?.webView?.loadUrl("about:blank")
    }

    override fun onPause() {
        super.onPause()
        // Adds the time since the last resume and tells the web client that visibility has paused.
        timeSpentMillis += SystemClock.elapsedRealtime() - resumeTimeMillis
        webController?.webViewClient?.markPaused()

        // report pauses of debug users
        val debugUserIds = FlipboardSettings.config.debugUsers
        // For configured debug users only, an offline breadcrumb is logged and a non-fatal
        // exception marks the pause.
        if (debugUserIds.contains(FlipboardManager.instance.currentUser.uid)) {
            val isConnected = FlipboardManager.instance.networkManager.isConnected
            if (!isConnected) {
                FirebaseCrashlytics.getInstance().log("Detail Activity - Device is offline")
            }
            recordException(RuntimeException("Pausing Detail Activity"), "Check the breadcrumbs")
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts a new timing span and tells the web client that visibility has resumed.
        resumeTimeMillis = SystemClock.elapsedRealtime()
        webController?.webViewClient?.markResumed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        item?.let {
            // The item JSON and the save timestamp are what onCreate reads back on restore.
            outState.putString("state_item_json", JsonMapper.toJson(it))
        }
        outState.putLong("state_saved_timestamp", System.currentTimeMillis())
    }

    companion object {
        /**
         * A single logger shared by every instance.
         */
        private val logger = Logger.getOrCreate("detail-tab")
    }
}
