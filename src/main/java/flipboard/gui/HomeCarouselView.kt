/*
 * Builds the home carousel popover: a pager of section pages driven by a CarouselPagerAdapter, a
 * sliding title strip, and an edit-home button that fades as the page scrolls. Construction
 * restores a recent saved section and page state, subscribes to section-update, activity-lifecycle
 * and page-change events, and posts the first section load. Section lists are fetched on an IO
 * thread and applied on the main thread, and the first applied list sets sectionsLoaded, which
 * gates model updates and the search tooltip. Choosing a board creates or wraps a Section, adds
 * it, and leaves a NewlyAddedSection that the next SectionsUpdated reload scrolls to.
 */
package flipboard.gui

import tracking.UsageTracker
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import dialogs.AlertDialogFragment
import dialogs.ProgressDialogFragment
import app.feed.FirstLaunchTracker
import app.feed.SignInFlow
import app.feed.CommSeenStore as TooltipState
import app.feed.UserCommsManager
import app.feed.bindToActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.HomeCarouselActivity.HomeViewModel
import flipboard.gui.board.MagazineSectionActions
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.board.showFavoritesFullAlert
import flipboard.gui.section.SectionItemMenus
import flipboard.io.SectionPermissions
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardStateException
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.service.flipboardSettings
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import app.R
import rx.ResultSubscriber
import app.time.toMillis
import app.util.ActivityTracker as AppStateHelper
import app.util.getThemeData
import app.util.inverseLerp
import app.util.observeOnMainThread
import app.util.subscribeOnIo

class HomeCarouselView(
        private val activity: FlipboardActivity,
        model: HomeViewModel,
        savedState: Bundle?
) : PopoverContent {

    /**
     * Inflated with a null parent, so the layout's root gets no layout params from a parent; the
     * lint warning for that is suppressed.
     */
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)

    private val viewPager: HomeCarouselViewPager = contentView.findViewById(R.id.home_carousel_viewpager)
    private val header: View = contentView.findViewById(R.id.home_carousel_header_wrapper)
    private val titles: SlidingTitleLayout = contentView.findViewById(R.id.home_carousel_title_slider)
    private val boardsButton: View = contentView.findViewById(R.id.home_carousel_header_edit_home)

    /**
     * Assigned in init before it is given to the pager, so every later call in init can use it.
     */
    internal val adapter: CarouselPagerAdapter

    /**
     * Makes setTitleAndButton and hide act only on a real change, so the enter event is logged and
     * the flip state set once per entry.
     */
    private var isEntered = false

    /**
     * Set when this activity starts and consumed on its next stop, where it restarts the current
     * board page once.
     */
    private var pendingRefresh = false

    /**
     * Written after a chosen board is added, and read and cleared by scrollToNewlyAddedSection on
     * the following sections reload.
     */
    private var newlyAddedSection: NewlyAddedSection? = null
    /**
     * A retry stored before sending the user to log in; it is reset to null if login does not
     * complete.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Set when the search tooltip was asked for before sections loaded, so the next
     * SectionsUpdated reload shows it.
     */
    private var tooltipPending = false
    private var sectionsLoaded = false

    /**
     * Falls back to an empty list when the adapter has no items for the current page.
     */
    val feedItems: List<FeedItem>
        get() = adapter.getCurrentFeedItems().orEmpty()

    val currentSection: Section?
        get() = adapter.getSectionAt(viewPager.currentItem)

    /**
     * Comes from the page tracking name, not the section's remote id.
     */
    val currentSectionId: String?
        get() = adapter.getPageTrackingName(viewPager.currentItem)

    override val view: View
        get() = contentView

    init {
        // Captured by the flip-visibility callback below, so z-order changes happen only on a
        // transition: flipVisible true while flipOpen is true brings the pager forward and sets
        // flipOpen false; more true calls do nothing until a false call brings the header back.
        var flipOpen = true
        adapter = CarouselPagerAdapter(activity, model, viewPager, titles,
                this::onScrollPositionChanged,
                { this.handleBoardSelected(it) },
                { flipVisible -> if (flipVisible && flipOpen) {
                    viewPager.bringToFront()
                    flipOpen = false
                } else if (!flipVisible && !flipOpen) {
                    header.bringToFront()
                    flipOpen = true
                }})

        var restoredSectionId: String? = null
        var sectionPresenterData: Pair<Int, Bundle>? = null
        // Saved state is used only while younger than maxStateRestoreAgeSeconds; both timestamps
        // come from elapsedRealtime, so the difference is in milliseconds.
        if (savedState != null) {
            val timeSince = SystemClock.elapsedRealtime() - savedState.getLong(SAVE_STATE_TIMESTAMP)
            if (timeSince < flipboardSettings().maxStateRestoreAgeSeconds.toMillis()) {
                restoredSectionId = savedState.getString(SAVE_STATE_SECTION)
                val savedPresenterState = savedState.getBundle(SAVE_STATE_SECTION_PRESENTER)
                // A presenter bundle exists only when onSaveInstanceState found the page away from
                // its start; then its page index is paired with it.
                if (savedPresenterState != null) {
                    val savedPresenterPage = savedState.getInt(SAVE_STATE_SECTION_PRESENTER_PAGE)
                    sectionPresenterData = savedPresenterPage to savedPresenterState
                }
            }
        }
        // Passes null when nothing was restored.
        adapter.setPendingState(sectionPresenterData)

        viewPager.adapter = adapter
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.view_pager_margin)
        viewPager.setPageMarginDrawable(ColorDrawable(getThemeData(activity, R.attr.white_to_gray80_colors)))

        // Logs an edit_home tap, then opens the favorites reorder sheet.
        boardsButton.setOnClickListener {
            val focus = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            focus.set(UsageEvent.CommonEventData.type, "edit_home")
            focus.submit()

            val sheet = FavoritesReorderSheet(activity, UsageEvent.MethodEventData.home_carousel)
            sheet.show()
        }

        // Posted so the load runs after init has finished and the listeners below are registered.
        contentView.post { loadInitialSection(model, restoredSectionId) }

        SectionItemMenus.observeItemActions(activity, contentView)

        SectionPermissions.eventBus.events().bindToActivity(activity).subscribe { event ->
            if (event is SectionPermissions.SectionEvent.SectionsUpdated) {
                // After the list is applied, a board added through handleBoardSelected is scrolled
                // to, then a deferred tooltip is shown.
                loadSections {
                    scrollToNewlyAddedSection()

                    if (tooltipPending) {
                        checkSearchTooltip()
                    }
                }
            }
        }

        // lastSyncTime lives in the companion, so refreshAll runs at most once per SYNC_DELAY (15
        // minutes) across all instances, and only for users with a uid; it starts at 0, so the
        // first qualifying construction refreshes.
        val now = SystemClock.elapsedRealtime()
        if (now - lastSyncTime > SYNC_DELAY && FlipboardManager.instance.currentUser.hasUid()) {
            SectionPermissions.instance.refreshAll()
            lastSyncTime = now
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0, matching the pager's first page.
            private var lastSelectedPage = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Repeat selections of the same page are ignored.
                if (lastSelectedPage != position) {
                    adapter.getBoardPage(lastSelectedPage)?.setActive(false, false)
                    // The new page becomes active only if the activity is resumed.
                    adapter.getBoardPage(position)?.setActive(activity.isResumed, false)
                    lastSelectedPage = position

                    if (position == adapter.getLastPageIndex()) {
                        adapter.getBoardCreationPage()?.trackEnter()
                    }

                    // Page changes made before the first sections load, such as the jump to the
                    // create page in loadInitialSection, do not overwrite the model.
                    if (sectionsLoaded) {
                        if (position == adapter.getLastPageIndex()) {
                            model.type = "create_board"
                            model.sectionId = null
                        } else {
                            model.type = "section"
                            // Page 0 is stored with a null section id.
                            model.sectionId = if (position != 0) adapter.getSectionAt(position)?.remoteId else null
                        }
                    }

                    UserCommsManager.showTopicAddedTip(activity, titles.getCurrentSelected())
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // Only events for this activity are handled.
        val activityEvents = AppStateHelper
                .events
                .filter { it.getActivity() === activity }
                .doOnNext { event ->
                    if (event is AppStateHelper.ActivityEvent.ActivityStopped) {
                        // On a stop the adapter refreshes sections when ready, and the current
                        // board page restarts once if a start came before this stop.
                        adapter.refreshSectionsWhenReady()

                        if (pendingRefresh) {
                            adapter.getBoardPage(adapter.currentPage)?.onRestart()
                            pendingRefresh = false
                        }
                    } else if (event is AppStateHelper.ActivityEvent.ActivityStarted) {
                        pendingRefresh = true
                    }
                }

        activityEvents.bindToActivity(activity)
                .subscribe()
    }

    /**
     * Returns true when the press was used: first to show the undo snackbar on a page away from
     * its start, else to go back to page 0; returns false on page 0 with the page at its start.
     */
    fun onBackPressed(): Boolean {
        val presenter = adapter.getBoardPage(adapter.currentPage)
        if (presenter != null && !presenter.isAtStart()) {
            presenter.showUndoSnackbar(false)
            return true
        } else if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
            return true
        }
        return false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only a successful board creation that returned data; a missing magazine_id makes
        // requireNotNull throw.
        if (requestCode == REQUEST_CREATE_BOARD && resultCode == Activity.RESULT_OK && data != null) {
            val magazineId = requireNotNull(data.getStringExtra("magazine_id"))
            val shouldMoveToBoards = data.getBooleanExtra("add_to_home", false)
            val magazineIsGroup = data.getBooleanExtra("magazine_was_group", false)
            if (shouldMoveToBoards) {
                // Jumps to the last page without animation, then scrolls to the new magazine's
                // page with 1500 as the duration argument.
                val index = adapter.getLastPageIndex()
                viewPager.setCurrentItem(index, false)

                val page = adapter.findSectionPage(magazineId)
                viewPager.scrollToPage(page, 1500)
            }
            if (magazineIsGroup) {
                // A group magazine is added to the account only if it is found among the user's
                // magazines; otherwise nothing happens.
                FlipboardManager.instance.currentUser.magazines
                        .find { it.remoteid == magazineId }
                        ?.let { magazine -> MagazineSectionActions.addMagazineToFlipboardAccount(magazine, activity, null, "magazine_create") }
            }
        }
    }

    /**
     * Runs the stored action at most once, then drops it; does nothing when none is stored.
     */
    fun clearPendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * The section id and timestamp are always saved; presenter state only when the current page is
     * away from its start, which the constructor checks for.
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(SAVE_STATE_SECTION, currentSection?.remoteId)
        outState.putLong(SAVE_STATE_TIMESTAMP, SystemClock.elapsedRealtime())

        val page = adapter.currentPage
        val savedPresenter = adapter.getBoardPage(page)
        if (savedPresenter != null && !savedPresenter.isAtStart()) {
            outState.putBundle(SAVE_STATE_SECTION_PRESENTER, savedPresenter.saveState())
            outState.putInt(SAVE_STATE_SECTION_PRESENTER_PAGE, page)
        }
    }

    /**
     * Only the path is used, as the analytics source, and only on the first entry after a hide.
     */
    override fun setTitleAndButton(title: String?, path: String?) {
        if (!isEntered) {
            isEntered = true

            val bundle = Bundle()
            bundle.putString("source", path)
            FlipboardManager.instance.analyticsClient.logEvent("home_carousel_enter", bundle)

            adapter.setFlipOpenState(true)
        }
    }

    override fun hide() {
        if (isEntered) {
            isEntered = false
            adapter.setFlipOpenState(false)
        }
    }

    /**
     * Deferred via tooltipPending until sections load; when loaded it shows only if
     * tooltipShownCount is 0, anchored to the last page's tab.
     */
    fun checkSearchTooltip() {
        if (sectionsLoaded) {
            tooltipPending = false
            if (SectionPermissions.instance.tooltipShownCount() == 0) {
                UserCommsManager.showUserCommById(activity, "search_more_topics_tooltip", titles.tabViewAt(adapter.getLastPageIndex())) {
                    TooltipState.setSeen("search_more_topics_tooltip", true)
                }
            }
        } else {
            tooltipPending = true
        }
    }

    /**
     * Three paths: a pending sign-in shows a sign-up dialog whose primary action stores this call
     * as pendingAction and starts login; a custom board opens its options; any other board is
     * created and added to home.
     */
    private fun handleBoardSelected(boardTopicInfo: TopicInfo) {
        if (SignInFlow.hasPendingSignIn()) {
            UsageTracker.instance.trackImpression(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)

            ActionDialog
                    .createFromResources(activity, R.string.do_in_app_signup_title, R.string.create_board_sign_up_body)
                    .apply {
                        setPrimaryAction(R.string.do_in_app_signup_open_signup_button) {
                            UsageTracker.instance.trackTap(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                            pendingAction = { handleBoardSelected(boardTopicInfo) }
                            AccountLoginActivity.startLogin(this@HomeCarouselView.activity, "boards", inFirstLaunch = false, requestCode = REQUEST_LOGIN) { loginResult ->
                                if (!loginResult.isSignUpOrLoginCompleted) {
                                    // A cancelled or failed login drops the retry so
                                    // clearPendingAction will not run it.
                                    pendingAction = null
                                }
                            }
                        }
                        setSecondaryAction(R.string.cancel)
                    }
                    .show()
            return
        }
        if (boardTopicInfo is BoardsRecyclerView.CustomBoardInfo) {
            MagazineSectionActions.showGalleNexOptions(activity, true, "home_carousel", boardTopicInfo.remoteid)
        } else {
            val creatingDialog = ProgressDialogFragment()
            creatingDialog.setMessage(R.string.creating_section)
            creatingDialog.show(activity, "creating_board")

            val topicName = boardTopicInfo.title
            // Topics are created on the server and get rootTopic set; other boards are wrapped
            // locally, and a null remoteid throws at the !! below.
            val createStream = if (boardTopicInfo.isTopic) {
                val api = FlipboardManager.instance.flapClient.client
                api.createBoardWithTopic(topicName, boardTopicInfo.remoteid, listOf(boardTopicInfo.remoteid))
                        .map { response ->
                            Section(response.results.first() as TocSection)
                        }
                        .doOnNext { section ->
                            section.meta.rootTopic = boardTopicInfo.remoteid
                            UserManager.bus.post(BoardRequest(FlipboardManager.instance.currentUser, section.remoteId))
                            MagazineSectionActions.logMagazineSectionEvent("topical_board", 1, "home_carousel", section.tocSection)
                        }
                        .doOnError { MagazineSectionActions.logMagazineSectionEvent("topical_board", 0, "home_carousel") }
            } else {
                Observable.just(Section(boardTopicInfo.remoteid!!, "board", topicName, boardTopicInfo.service, null, false))
            }

            // Creation and adding run on the IO scheduler; results and errors are handled on the
            // main thread.
            createStream
                    .subscribeOnIo()
                    .flatMap { section ->
                        FirstLaunchTracker.createEvent(UsageEvent.EventAction.exit).set(UsageEvent.CommonEventData.section_id, section.remoteId).set(UsageEvent.CommonEventData.success, 1).submit()
                        // rootTopic is set only on the topic path; its section is followed if the
                        // user has it and does not follow it.
                        val targetSection = section.meta.rootTopic?.let{ FlipboardManager.instance.currentUser.findSection(it) }
                        if (targetSection != null && !targetSection.isFollowed) {
                            FlipboardManager.instance.currentUser.followSection(targetSection, true, true, "find_your_passion", null, null, null, null)
                        }

                        SectionPermissions.addSection(section, "board_creation")
                                .doOnNext {
                                    // canPersonalize is true only for topics whose
                                    // customizationType is not "none"; the next SectionsUpdated
                                    // reload uses it.
                                    newlyAddedSection = NewlyAddedSection(section.remoteId, boardTopicInfo.isTopic && boardTopicInfo.customizationType != "none")
                                    MagazineSectionActions.logSectionEdit(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
                                }
                                .doOnError {
                                    MagazineSectionActions.logSectionEdit(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
                                }
                    }
                    .observeOnMainThread()
                    .doFinally { creatingDialog.dismiss() }
                    .doOnError { f ->
                        if (f is FlipboardStateException) {
                            // A FlipboardStateException shows the favorites-full alert, whose
                            // callback retries the whole selection.
                            showFavoritesFullAlert(activity, boardTopicInfo.title) { handleBoardSelected(boardTopicInfo) }
                        } else {
                            AlertDialogFragment()
                                    .apply {
                                        setTitle(R.string.something_went_wrong_title)
                                        setMessage(R.string.something_went_wrong_message)
                                        show(this@HomeCarouselView.activity, "error_creating_board")
                                    }
                            f.printStackTrace()
                        }
                    }
                    .subscribe(ResultSubscriber())
        }
    }

    /**
     * The button fades as fraction rises toward 0.8 and is hidden at 0.8 or more; for example
     * fraction 0.9 makes it INVISIBLE whatever its alpha.
     */
    private fun onScrollPositionChanged(fraction: Float) {
        boardsButton.alpha = 1f - inverseLerp(fraction, 0f, .8f)
        boardsButton.visibility = if (fraction >= .8f) View.INVISIBLE else View.VISIBLE
    }

    private fun loadSections(remoteId: String? = null, onLoaded: (() -> Unit)? = null) {
        SectionPermissions.fetchSections()
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { result ->
                    val sections = result.sections
                    // Captured before setSections so the old page and section are still known when
                    // the new list is in.
                    val wasOnCreatePage = adapter.currentPage == adapter.getLastPageIndex()
                    val activeSection = adapter.getSectionAt(adapter.currentPage)
                    adapter.setSections(sections)

                    sectionsLoaded = true

                    // Page choice goes in order: the requested remoteId unless its page is -2,
                    // else the create page if it was showing, else the old section's page if it
                    // lies in 0..sections.size-1.
                    if (remoteId != null) {
                        val page = adapter.findSectionPage(remoteId)
                        if (page != -2) {
                            viewPager.setCurrentItem(page, false)
                        }
                    } else if (wasOnCreatePage) {
                        val createPage = adapter.getLastPageIndex()
                        viewPager.setCurrentItem(createPage, false)
                    } else if (activeSection != null) {
                        val page = adapter.findSectionPage(activeSection.remoteId, false)
                        if (page in 0..(sections.size - 1)) {
                            viewPager.setCurrentItem(page, false)
                        }
                    }

                    // Runs after the page is chosen, so callbacks see the new list and position.
                    onLoaded?.invoke()
                }
                .doOnError { throwable -> throwable.printStackTrace() }
                .subscribe(ResultSubscriber())
    }

    /**
     * A "section" target loads its model id; "create_board" moves to the last page first, and
     * loadSections with null then keeps the create page after the list changes; any other type
     * uses the saved section or the cover stories id.
     */
    private fun loadInitialSection(model: HomeViewModel, savedSection: String?) {
        val type = model.type
        val section = when (type) {
            "section" -> model.sectionId

            "create_board" -> {
                viewPager.setCurrentItem(adapter.getLastPageIndex(), false)
                null
            }

            else -> savedSection ?: "auth/flipboard/coverstories"
        }
        loadSections(section)
    }

    private fun scrollToNewlyAddedSection() {
        // Consumed once: cleared before scrolling so a later reload does not repeat it.
        val target = newlyAddedSection ?: return

        val targetSection = target.remoteId
        val canPersonalize = target.canPersonalize
        newlyAddedSection = null

        // Jumps to the last page without animation, then scrolls back to the new tab.
        viewPager.setCurrentItem(adapter.getLastPageIndex(), false)

        val newTabPage = adapter.findSectionPage(targetSection)
        viewPager.scrollToPage(newTabPage, 1500) {
            val section = adapter.getSectionAt(viewPager.currentItem)
            // When the scroll ends, a personalizable board opens the customize screen marked as
            // new; another board fetches its board info in the background.
            if (canPersonalize && section != null) {
                section.isNewBoard = true
                BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion")
            } else if (section != null && section.isBoard) {
                FlipboardManager.instance.flapClient.fetchBoardInfo(section)
                        .subscribeOnIo()
                        .subscribe(ResultSubscriber())
            }
        }
    }

    companion object {
        /**
         * Request codes for results returned to onActivityResult; only REQUEST_CREATE_BOARD is
         * handled there.
         */
        private const val REQUEST_CREATE_BOARD = 1338
        private const val REQUEST_LOGIN = 1337
        private const val SAVE_STATE_TIMESTAMP = "saved_section_id_timestamp"
        private const val SAVE_STATE_SECTION = "saved_section_id"
        private const val SAVE_STATE_SECTION_PRESENTER = "section_presenter"
        private const val SAVE_STATE_SECTION_PRESENTER_PAGE = "section_presenter_page"

        /**
         * 15 minutes in milliseconds, compared with elapsedRealtime differences.
         */
        private const val SYNC_DELAY = (1000 * 60 * 15).toLong()
        /**
         * Shared by every instance in the process.
         */
        private var lastSyncTime: Long = 0
    }

    /**
     * A board to scroll to after the next sections reload, and whether it may open the customize
     * screen.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)
}

/** The carousel target ("section" or "create_board") under the name this view uses. */
private var HomeViewModel.type: String?
    get() = carouselTarget
    set(value) {
        carouselTarget = value
    }

/** The target section of a "section" carousel target. */
private var HomeViewModel.sectionId: String?
    get() = carouselTargetSectionId
    set(value) {
        carouselTargetSectionId = value
    }

/**
 * Accessor used by this file in place of the adapter's property.
 */
private fun CarouselPagerAdapter.getLastPageIndex() = lastPageIndex

private fun CarouselPagerAdapter.getBoardCreationPage() = boardCreationPage
