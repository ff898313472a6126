/*
 * Shows one section's feed as a stack of flippable pages and records how the user interacts with
 * it. Construction builds the FlipView: on tablets it is horizontal and paired with a scrubber,
 * and on phones it is a bare vertical view. Construction also builds a SectionPaginator, which
 * pushes its groups into the SectionPagerAdapter that onCreate later creates and attaches.
 * onCreate restores saved paging state, adds the pull prompts, and subscribes to app, activity,
 * usage, mute and section event streams. It keeps every subscription in one list that onDestroy
 * disposes. Visibility changes and app foreground/background events open and close a usage
 * session, while clicks and toolbar items lead to opening items, composing and the section
 * dialogs.
 */
package flipboard.gui.section

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import app.R
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import app.settings2.FeatureFlags
import com.trello.rxlifecycle4.android.ActivityEvent as LifecycleEvent
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.board.BoardPage
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.showBoardOptions
import flipboard.gui.section.item.SectionItemView
import flipboard.io.SectionDataHelper
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.model.UserService
import flipboard.model.toValidItem
import flipboard.service.ActivityFetcher
import flipboard.service.AdManager2
import flipboard.service.AppPromptManager as FeedActionsPrompt
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import app.groupjoin.GroupJoinPrompt
import app.feed.Logger
import app.feed.SocialHelper
import app.feed.dismissIfShown
import app.feed.getActivity
import app.feed.recordException
import helpers.showSnackbar
import app.feed.Navigator.openZenveVik as startComposeForResult
import helpers.toView
import app.toc2.SearchFragment
import tracking.UsageTracker
import util.AppStateHelper
import app.util.getColorCompat
import app.util.observeOnIo
import app.util.observeOnMainThread
import views.setVisible
import quaravan.QuaraVanView
import java.util.concurrent.atomic.AtomicBoolean
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import com.jakewharton.rxbinding4.view.globalLayouts

/**
 * Serves as a BoardPage for a host that pages between sections. It is also the item click listener
 * and the toolbar menu listener that onCreate hands to the adapter. The active argument is the
 * starting visibility: when it is true, onCreate shows the content and opens a usage session at
 * once.
 */
class SectionView constructor(
    originalNavFrom: String, private val parentSection: Section? = null,
    navFromSection: Section?, navFromItem: FeedItem?,
    navFromFilter: UsageEvent.Filter? = null,
    private val showToolbar: Boolean,
    private val section: Section,
    private val subsections: List<ValidSectionLink>? = null,
    private val subsectionsBarState: QuaraVanView.ParcelableHolder? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val followButtonEnabled: Boolean,
    private val enableFlipToRefresh: Boolean,
    private val launchedFromOtherApp: Boolean,
    suppressMagazineCover: Boolean,
    private val inHomeCarousel: Boolean = false,
    private val openSocialCard: Boolean = false,
    private var active: Boolean,
    private val activity: FlipboardActivity,
) : BoardPage, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    /**
     * The entry point restored whenever the section is hidden, so a session that starts after that
     * reports the original entry point again.
     */
    private val originalNavFrom: String
    /**
     * The entry point sent with the next session begin and end reports. endSectionView replaces it
     * after reporting, so the value passed there describes where the following session came from.
     */
    private var navFrom: String
    private var snackbar: Snackbar? = null
    private var refreshing = false
    /**
     * Stays null until onCreate runs, so until then the paginator's group callback and the
     * scrubber's right-label click do nothing.
     */
    private var sectionAdapter: SectionPagerAdapter? = null
    /**
     * True between onVisible and onHidden. It gates app foreground/background handling and the
     * final onHidden call in onDestroy.
     */
    private var isVisible = false
    /**
     * Every Rx subscription made in onCreate is added here and disposed together in onDestroy.
     */
    private val disposables: MutableList<Disposable> = ArrayList()
    /**
     * Whether a usage session is open. compareAndSet makes begin and end idempotent: a second
     * begin without an end, or an end with no open session, reports nothing. This means
     * overlapping visibility and app-state events cannot count a session twice.
     */
    private val resumed = AtomicBoolean(false)

    /**
     * Holds the counts of flips, item clicks and time spent. The same instance is given to the
     * adapter and the paginator, so all three add to one set of counts.
     */
    private val usageTracker = SectionViewUsageTracker(
        launchedFromHomeCarousel = inHomeCarousel,
        parentSection = parentSection,
        navFromSection = navFromSection,
        navFromItem = navFromItem,
        navFromFilter = navFromFilter
    )
    /**
     * Non-null only on tablets, where the inflated layout provides it. Every use goes through a
     * safe call.
     */
    private val scrubber: SectionScrubber?
    val contentView: View
    /** The toolbar in this view's content, if its layout has one. */
    val toolbar: Toolbar? get() = contentView.findViewById(R.id.toolbar)
    /**
     * The same FlipView instance as pager; init assigns both names.
     */
    private val flipView: FlipView
    val pager: FlipView
    private val paginator: SectionPaginator
    /**
     * Kept as a field so onDestroy can remove the exact listener instance that init added.
     */
    private val pageStateListener: (FlipView.State) -> Unit

    /**
     * Passes the flip view's current width and height to the paginator. The global layout listener
     * calls it, so page layout follows every size change.
     */
    private fun updateSize() {
        paginator.setSize(flipView.width, flipView.height)
    }

    /**
     * Registered on the pager's view tree in onCreate and removed in onDestroy, so layouts after
     * destruction no longer reach this view.
     */
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Resolved lazily from the activity. The first flip menu action creates it, and it is shared
     * with anything else in that activity asking for the same type.
     */
    private val viewModel: FeedActionsViewModel by activity.viewModels()
    /**
     * Reports that cover stories content was seen, including the paginator's content source and
     * the favorite count as a string. Only the one-shot layout subscription set up in init calls
     * it.
     */
    private fun trackCoverSeen() {
        HomeCarouselActivity.seenContentInCoverStories {
            putAttribute("content_source", paginator.contentSource)
            putAttribute("ui_type", "Bottom Nav")
            putAttribute("favorite_count", SectionDataHelper.favoriteCount().toString())
        }
    }

    /**
     * Passed to the adapter as the switch click handler; the clicked view is not used.
     */
    private fun onSwitchClick(v: View?) {
        showSectionOptions()
    }

    /**
     * Passed to the adapter as the scroll-to-top handler. It goes through showUndoSnackbar, which
     * remembers the page being left before jumping to the first page.
     */
    private fun onScrollToTopClick(v: View?) {
        showUndoSnackbar()
    }

    /**
     * Adds the event's time to the tracker. The subscription in onCreate delivers only events
     * whose section id matches this section.
     */
    private fun onUsageEvent(event: SectionTimeSpent) {
        usageTracker.timeSpent += event.timeSpent
    }

    /**
     * Marks the page entered, opens a session, and prefetches activity for the groups around the
     * current page. It is reached from setActive outside tablet layout and from onCreate when the
     * view starts active.
     */
    private fun onVisible() {
        isVisible = true
        paginator.setEntered(true)
        beginSectionView()
        ActivityFetcher.prefetchAround(flipView.currentPageIndex, paginator.groups)
    }

    /**
     * Ends the session with originalNavFrom as the next entry point, so a later reappearance is
     * reported as coming from where the view was first opened.
     */
    private fun onHidden() {
        paginator.setEntered(false)
        isVisible = false
        endSectionView(originalNavFrom)
    }

    /**
     * Reports the end of the session under the current navFrom and only then switches navFrom. The
     * argument therefore applies to the next session, not to the one just closed.
     */
    private fun endSectionView(newNavFrom: String) {
        if (resumed.compareAndSet(true, false)) {
            usageTracker.endSectionView(section, navFrom)
            navFrom = newNavFrom
        }
    }

    /**
     * Opens a session only when none is open.
     */
    private fun beginSectionView() {
        if (resumed.compareAndSet(false, true)) {
            usageTracker.beginSectionView(section, navFrom)
        }
    }

    /**
     * Chooses one options UI. Hidden sections get nothing and boards get board options. Magazines
     * get the info dialog when that feature flag is on. Everything else gets the fast switcher,
     * which also receives the parent section and the subsections.
     */
    private fun showSectionOptions() {
        if (section.isHidden) {
            return
        }
        if (section.isBoard) {
            showBoardOptions(activity, section, "fast_section_switcher")
        } else if (FeatureFlags.magazineInfoEnabled() && section.isMagazine) {
            MagazineInfoDialog.newInstance(section)
                .show(activity.supportFragmentManager, "Magazine Info")
        } else {
            val s = FastSectionSwitcher(
                activity,
                section,
                parentSection,
                subsections,
                onSubsectionSelected,
            )
            s.show()
        }
    }

    /**
     * The crash breadcrumb is added before the check. The method returns null when the paginator
     * cannot save state. The two keys written here are the ones onCreate reads back.
     */
    override fun saveState(): Bundle? {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_" + section.boardRemoteId)
        if (paginator.canSaveState()) {
            return Bundle().apply {
                putBundle("paginator", paginator.saveState())
                putInt("section_page_index", flipView.currentPageIndex)
            }
        }
        return null
    }

    /**
     * Using less-than-or-equal also treats a negative index, such as -1 with no pages, as the
     * start.
     */
    override fun isAtStart(): Boolean {
        return pager.currentPageIndex <= 0
    }

    override fun shouldDiscardState(): Boolean {
        return refreshing
    }

    override fun scrollToPage(i: Int) {
        pager.scrollToPage(i, true)
    }

    /**
     * Captures the current index before jumping to page 0, so the undo snackbar can return there.
     * Any earlier snackbar is dismissed first. With hasActions false, only the jump happens and no
     * snackbar is left showing.
     */
    override fun showUndoSnackbar(hasActions: Boolean) {
        val currentIndex = pager.currentIndex
        pager.scrollToPage(0, true)
        if (snackbar != null) {
            snackbar!!.dismissIfShown()
            snackbar = null
        }
        if (hasActions) {
            snackbar = showUndoSnackbar(pager, currentIndex)
        }
    }

    /**
     * Returns the items of the group on the current page. getOrNull yields null instead of
     * throwing when the index is past the groups, for example index 4 with three groups. The safe
     * calls also yield null before onCreate has created the adapter.
     */
    override fun getItems(): List<FeedItem>? {
        return sectionAdapter?.groups?.getOrNull(pager.currentPageIndex)?.items
    }

    override fun getSection(): Section {
        return section
    }

    /**
     * Only a real change toggles content visibility and, outside tablet layout, the usage session;
     * with tablet layout, sessions are never started or ended here. The pager's active flag is set
     * on every call, even when nothing changed.
     */
    override fun setActive(isActive: Boolean, tabletLayout: Boolean) {
        if (active != isActive) {
            active = isActive
            setVisible(contentView, isActive)
            if (!tabletLayout) {
                if (isActive) {
                    onVisible()
                } else {
                    onHidden()
                }
            }
        }
        paginator.pager.setActive(isActive)
    }

    override fun isActive() = active

    override fun onRestart() {}
    /**
     * Handles taps on feed items, which keep their FeedItem in the view tag. In boxer mode nothing
     * happens. Untagged views and section covers only produce a debug log.
     */
    override fun onClick(v: View) {
        if (FlipboardManager.instance.isBoxer) {
            return
        }
        var item = v.tag as FeedItem?
        if (item != null && !item.isSectionCover) {
            // Items that do not convert to a valid item are dropped silently, without the debug
            // log.
            val validItem = item.toValidItem() ?: return
            // Taps from a SectionItemView open with index 0 and the source "story_roundup". Taps
            // from other views pass null and "layout".
            val fromRoundup = v is SectionItemView
            openItem(
                validItem,
                section,
                paginator.adManager.pagesShownSinceLastAd,
                if (fromRoundup) 0 else null,
                activity,
                false,
                v,
                if (fromRoundup) "story_roundup" else "layout"
            )
            paginator.pager.onItemClicked(item)
            usageTracker.itemClickCount++
            val flintAd = item.parentGroup?.flintAd
            if (flintAd != null) {
                AdManager2.trackClick(flintAd)
            }
            // Unless the item is a sponsored storyboard, the native template ad click is performed
            // on the parent group instead of the item. A null group or a null ad skips it.
            if (!item.isSponsoredStoryboard) {
                item = item.parentGroup
            }
            item?.dfpNativeCustomTemplateAd?.performClick("collection")
            return
        }
        // The log tag is Logger.tag alone for the main logger, and "tag: name" for any other
        // logger.
        val logger = log
        if (logger.isEnabled) {
            val sb = StringBuilder()
            if (logger == Logger.MAIN) {
                sb.append(Logger.tag)
            } else {
                sb.append(Logger.tag).append(": ").append(logger.name)
            }
            Log.d(sb.toString(), "View had a null tag or item is section cover, can't handle click")
        }
    }

    /**
     * Builds the adapter with this view as both listeners. Its callbacks feed the usage tracker,
     * and one lets the adapter remove ad groups through the paginator.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val adapter = SectionPagerAdapter(
            activity,
            section,
            parentSection,
            subsections,
            subsectionsBarState,
            onSubsectionSelected,
            this,
            this,
            { v: View? -> onScrollToTopClick(v) },
            { v: View? -> onSwitchClick(v) },
            { usageTracker.flipCount++ },
            navFrom,
            showToolbar,
            followButtonEnabled,
            launchedFromOtherApp,
            usageTracker,
            inHomeCarousel,
            { paginator.removeAdGroup(it) },
        ).also { sectionAdapter = it }
        // paginatorState is null when there is no saved state or no paginator bundle. restoreState
        // is called either way, and only an actual restore leaves a breadcrumb.
        val paginatorState = savedInstanceState?.getBundle("paginator")
        if (paginatorState != null) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_" + section.boardRemoteId)
        }
        paginator.restoreState(paginatorState)
        pager.setAdapter(adapter)
        if (savedInstanceState != null) {
            // getInt yields 0 when the key is absent. An index outside the adapter, such as 5 with
            // 3 pages, is recorded as an exception and the pager keeps its default page.
            val index = savedInstanceState.getInt("section_page_index")
            if (adapter.count > index && index >= 0) {
                flipView.setCurrentPageIndex(index)
            } else {
                recordException(
                    IllegalStateException("Restored page index doesn't exist"),
                    "Index was $index, but adapter size was ${adapter.count}"
                )
            }
        }
        // Releasing with progress above 0.9 refreshes the section. The progress callback uses the
        // same threshold, so the prompt says it will refresh exactly when a release would. For
        // example, 0.95 refreshes and 0.85 does not.
        if (enableFlipToRefresh) {
            val parent = LayoutInflater.from(activity).inflate(R.layout.pull_prompt, pager, false)
            val topPrompt = parent as PullToRefreshPage
            pager.setTopOverscrollListener(topPrompt, object : FlipView.PullListener {
                override fun onPullRelease(progress: Float) {
                    if (progress > 0.9f) {
                        FeedUpdater.updateSectionWithOptions(section, false, false)
                    }
                }

                override fun onPullProgress(progress: Float) {
                    topPrompt.setWillRefresh(progress > 0.9f)
                }
            })
        }
        // When templates are disabled, pulling past the last page fetches more items. If the
        // paginator had to insert a missing cover, the pager then moves forward one page.
        // Otherwise a plain white view fills the bottom overscroll, with no pull action.
        if (FlipboardManager.instance.config.sectionTemplates == "disabled") {
            val parent = LayoutInflater.from(activity).inflate(R.layout.pull_prompt_bottom, pager, false)
            val bottomPrompt = parent as PullToRefreshPage
            bottomPrompt.setStateNotOverFlipTextId(R.string.home_prompt_disabled)
            bottomPrompt.setStateOverFlipTextId(R.string.home_prompt_disabled_overflip)
            pager.setBottomOverscrollListener(bottomPrompt, object : FlipView.PullListener {
                override fun onPullRelease(progress: Float) {
                    if (progress > 0.9f) {
                        FeedUpdater.fetchMore(section, false)
                        if (paginator.insertCoverIfMissing()) {
                            pager.scrollToPage((pager.currentPageIndex + 1), true)
                        }
                    }
                }

                override fun onPullProgress(progress: Float) {
                    bottomPrompt.setWillRefresh(progress > 0.9f)
                }
            })
        } else {
            val bottomPadding = View(activity)
            bottomPadding.setBackgroundColor(getColorCompat(activity, R.color.white))
            pager.setBottomOverscrollListener(bottomPadding, null)
        }
        // The scrubber's page count is set now and again on every adapter data change. On phones
        // there is no scrubber, and both calls do nothing.
        scrubber?.setNumberOfPages(adapter.count)
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(adapter.count)
            }
        })
        // From here on, each global layout updates the paginator's size.
        pager.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // Register observers/subscriptions
        disposables.add(
            AppStateHelper.events
                .observeOnIo()
                .doOnNext { onAppStateChanged(it) }
                .subscribe()
        )
        // A view created active is shown and opens a session here, because setActive reacts only
        // to changes.
        if (active) {
            onVisible()
            setVisible(contentView, active)
        }
        // Forwards activity pause and resume to the usage tracker.
        disposables.add(activity.lifecycle().doOnNext { onActivityLifecycle(it) }.subscribe())
        disposables.add(
            SectionViewUsageTracker.bus.events()
                .filter { event: SectionTimeSpent -> isSameSection(event) }
                .doOnNext { event: SectionTimeSpent -> onUsageEvent(event) }
                .subscribe()
        )
        // Removes a group from the paginator when the current user hides it.
        disposables.add(
            FlipboardManager.instance.currentUser.sourceEvents.events()
                .doOnNext { event: UserManager.MuteEvent -> onItemHidden(event) }
                .subscribe()
        )
        // Only refresh events are passed on, and onSectionUpdated further limits the message to
        // this section.
        disposables.add(
            Section.sectionEventsBus.events()
                .toView(contentView)
                .filter { it is Section.SectionEvent.SectionRefreshed }
                .doOnNext { onSectionUpdated(it) }
                .subscribe()
        )
        // A fetch on this section dismisses the pending undo snackbar, switching to the main
        // thread first.
        disposables.add(
            section.itemEventBus.events()
                .toView(contentView)
                .filter { it is Section.SectionItemEvent.FetchTriggered }
                .observeOnMainThread()
                .doOnNext { onFetchTriggered() }
                .subscribe()
        )
    }

    /**
     * App state events arrive on the IO scheduler and are ignored while the view is hidden.
     * Backgrounding ends the session with "background" as the next entry point, so the session
     * reopened on foreground is reported as coming from the background.
     */
    private fun onAppStateChanged(event: AppStateHelper.Event) {
        if (!isVisible) {
            return
        }
        if (event is AppStateHelper.Event.Foreground) {
            beginSectionView()
        } else if (event is AppStateHelper.Event.Background) {
            endSectionView("background")
        }
    }

    /**
     * Lifecycle events other than pause and resume are ignored.
     */
    private fun onActivityLifecycle(event: LifecycleEvent?) {
        when (event) {
            LifecycleEvent.PAUSE -> usageTracker.onPause()
            LifecycleEvent.RESUME -> usageTracker.onResume()
            else -> {}
        }
    }

    /**
     * Events match this view when their section id equals this section's boardRemoteId.
     */
    private fun isSameSection(event: SectionTimeSpent): Boolean {
        return event.sectionId == section.boardRemoteId
    }

    /**
     * Only an ItemHiddenEvent for a group item with a non-null id removes anything; any other mute
     * event is ignored.
     */
    private fun onItemHidden(event: UserManager.MuteEvent) {
        if (event is UserManager.ItemHiddenEvent) {
            val item = event.item
            if (item.isGroup) {
                val id = item.id
                if (id != null) {
                    paginator.removeGroupById(id)
                }
            }
        }
    }

    /**
     * Shows the short "update complete" snackbar only when the refreshed section is this one.
     */
    private fun onSectionUpdated(updateEvent: Section.SectionEvent) {
        if (section == updateEvent.section) {
            showSnackbar(contentView, activity, R.string.update_complete, Snackbar.LENGTH_SHORT)
        }
    }

    private fun onFetchTriggered() {
        snackbar?.dismissIfShown()
        snackbar = null
    }

    /**
     * The paginator is destroyed first, then the listeners are removed and the subscriptions
     * disposed. Finally, a view that is still visible is hidden, so its open usage session is
     * reported as ended.
     */
    override fun onDestroy() {
        snackbar = null
        paginator.destroy()
        pager.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        pager.removeStateListener(pageStateListener)
        for (disposable in disposables) {
            disposable.dispose()
        }
        disposables.clear()
        if (isVisible) {
            onHidden()
        }
    }

    /**
     * Returns true for every handled id, including compose attempts stopped by a prompt. Unknown
     * ids return false.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_undo -> {
                showUndoSnackbar(false)
            }
            R.id.menu_flip -> {
                viewModel.handleFlipAction(
                    SectionNavigation(activity, section, "layout"),
                    FeedActionsListenerAlt.SectionTarget(section)
                )
            }
            // For boards, the checks run in order. Non-members get the join dialog, anonymous
            // users are asked to log in, and a known service with an unconfirmed email is asked to
            // confirm it. Each of these stops the compose. With no "flipboard" account, service
            // stays null and the email check is skipped. Sections that are not boards go straight
            // to compose.
            R.id.menu_compose -> {
                UsageTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_create, section).set(UsageEvent.CommonEventData.nav_from, "flip_compose").submit()
                var service: UserService? = null
                if (section.isBoard) {
                    val userManager = FlipboardManager.instance.currentUser
                    val account = userManager.findAccount("flipboard")
                    if (account != null) {
                        service = account.userService
                    }

                    // Don't allow adding board until we're actually a member
                    if (!section.meta.isMember) {
                        GroupJoinPrompt.showJoinDialog(activity, section, "flip_compose")
                        return true
                    }
                    if (userManager.isAnonymous) {
                        FeedActionsPrompt.promptLogin(activity, "post")
                        return true
                    }
                    if (service != null && !service.confirmedEmail) {
                        FeedActionsPrompt.promptConfirmEmail(
                            activity,
                            section.boardRemoteId,
                            section.remoteId,
                            service.email,
                            "post",
                            "flip_compose"
                        )
                        return true
                    }
                }
                // The result callback refreshes the section when compose returns an OK result.
                startComposeForResult(
                    activity,
                    section.meta.profileSectionLink,
                    section.boardRemoteId,
                    20035
                ) { requestCode: Int, resultCode: Int, data: Intent? ->
                    onProfileEdited(
                        requestCode,
                        resultCode,
                        data,
                    )
                }
            }
            R.id.menu_search -> {
                SearchFragment.newInstance(null).show(activity, "search")
            }
            // Follows the parent section when there is one, otherwise this section.
            R.id.menu_editTopics -> {
                val userManager = FlipboardManager.instance.currentUser
                userManager.followSection(parentSection ?: section, true, "layout", null, null)
            }
            R.id.menu_groupmag_invite -> {
                GroupMagazineInvites.showInvite(activity, section)
            }
            R.id.menu_group_report -> {
                SocialHelper.reportGroup(section, activity)
            }
            // Nothing is reported when the section has no contributor id.
            R.id.menu_authorReport -> {
                section.contributorRemoteId?.let { contributorRemoteId: String ->
                    SocialHelper.ReportHelper.reportAuthor(activity, contributorRemoteId, section.meta.authorUsername, section)
                }
            }
            // Only a profile link that converts to a valid section link is used for contact.
            R.id.menu_channel_contact -> {
                val profileLink = section.meta.profileSectionLink
                profileLink?.toValidSectionLink()?.let { SocialHelper.contactChannel(activity, it) }
            }
            R.id.menu_density -> {
                val i = Intent(activity, SettingsDensityActivity::class.java)
                i.putExtra("extra_section_id", section.boardRemoteId)
                activity.startActivity(i)
            }
            R.id.menu_personalize -> {
                BoardCustomizePresenter.show(activity, parentSection ?: section, UsageEvent.MethodEventData.personalize, "layout_nav_bar")
            }
            else -> return false
        }
        return true
    }

    /**
     * requestCode and data are not checked, so any OK result triggers a refresh.
     */
    private fun onProfileEdited(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        if (resultCode == RESULT_OK) {
            FeedUpdater.updateSectionWithOptions(section, false, false)
        }
    }

    init {
        this.originalNavFrom = originalNavFrom
        navFrom = originalNavFrom
        val contentView: View
        // On tablets, the inflated layout supplies a horizontal flip view and a scrubber that stay
        // in sync both ways. Page changes move the scrubber, and scrubbing jumps the pager without
        // animation. The labels jump to the first or last page.
        if (FlipboardManager.instance.isTablet) {
            contentView = View.inflate(activity, R.layout.section_pager, null)
            val pager = contentView.findViewById<FlipView>(R.id.section_view_flipview)
            val scrubber = contentView.findViewById<SectionScrubber>(R.id.section_scrubber)
            this.scrubber = scrubber
            pager.orientation = FlipView.Orientation.HORIZONTAL
            pager.addOnPageChangeListener { position: Int, _ -> this.scrubber?.setPosition(position) }
            scrubber.setScrubberListener(object : SectionScrubber.ScrubListener {
                override fun onScrubFinished() {}
                override fun onPositionChanged(position: Int) {
                    pager.scrollToPage(position, false)
                }
            })
            scrubber.setLeftLabelClick { pager.scrollToPage(0, true) }
            // The last page is count - 1; before onCreate creates the adapter, the click does
            // nothing.
            scrubber.setRightLabelClick { sectionAdapter?.count?.let { pager.scrollToPage(it - 1, true) } }
            flipView = pager
        } else {
            // Phones use a bare vertical FlipView as the whole content view and give it the
            // section_pager id.
            flipView = FlipView(activity)
            scrubber = null
            contentView = flipView
            flipView.orientation = FlipView.Orientation.VERTICAL
            contentView.id = R.id.section_pager
        }
        this.contentView = contentView
        // The paginator's group callback writes into the adapter only once the adapter exists.
        this.paginator = SectionPaginator(
            section,
            { sectionAdapter?.groups = it },
            suppressMagazineCover,
            activity,
            inHomeCarousel,
            usageTracker,
            originalNavFrom,
            openSocialCard
        )
        // For cover stories in the home carousel, the first global layout at which the paginator
        // holds only the cover calls trackCoverSeen. take(1) then completes the stream, so this
        // happens at most once.
        if (inHomeCarousel && section.isCoverStoriesFeed) {
            flipView.globalLayouts()
                .filter { paginator.isCoverOnly }
                .unsubscribeOn(AndroidSchedulers.mainThread())
                .take(1L)
                .doOnComplete { trackCoverSeen() }
                .subscribe()
        }

        flipView.setOffscreenPageLimit(2)
        pager = flipView
        // When a flip settles into IDLE, the paginator is told which page is current.
        pageStateListener = { state: FlipView.State ->
            if (state == FlipView.State.IDLE) {
                paginator.onPageIdle(flipView.currentPageIndex)
            }
        }
        pager.addStateListener(pageStateListener)
        // Each page change updates the paginator, counts a flip and prefetches activity around the
        // new position.
        pager.addOnPageChangeListener { position: Int, _ ->
            paginator.setCurrentPage(position)
            usageTracker.flipCount++
            ActivityFetcher.prefetchAround(position, paginator.groups)
            // Reaching the second page dismisses the group magazine invite prompt, but only when
            // the section has at least one item that is not a cover; the loop stops at the first
            // such item.
            if (position == 1) {
                for (group in section.items) {
                    if (!group.isSectionCover) {
                        GroupMagazineInvites.dismissPromptIfPresent(flipView.getActivity(), section)
                        break
                    }
                }
            }
        }
        // Created last in init; onCreate registers it with the pager's view tree.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateSize() }
    }
}
