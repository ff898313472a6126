/*
 * Builds a board page for a topic section that may split into subsection tabs, and shows one child
 * page at a time inside a container. onCreate asks FeedUpdater to refresh the topic and sends the
 * results through a serialized subject to onFeedSectionsUpdated. That method reads tab links from
 * the first returned section and opens the first tab, or falls back to the topic itself through
 * loadDefaultSection. loadSection is the only place that swaps the child: it destroys the old
 * page, builds either a SectionLayout or a SectionView wrapped in pull-to-refresh, wires up feed
 * error and refresh events, and stores the result as content. Most BoardPage calls are forwarded
 * to content, and savedState is shared by every child and the subsection bar.
 */
package quaravan

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import device.DeviceProfile
import app.util.getColorCompat
import app.util.observeOnMainThread
import flipboard.activities.FlipboardActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.gui.board.BoardPage
import flipboard.gui.section.SectionView
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.space.QuaraVanSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import app.R
import rx.ResultSubscriber
import app.feed.holders.SectionLayout
import io.reactivex.rxjava3.subjects.PublishSubject as SubjectFactory
import tracking.UsageTracker
import app.feed.SectionHolder
import app.feed.ShareHelper
import app.util.bindTo
import app.feed.recordException

/**
 * section is the topic itself, but the child shown may be one of its subsections, so getSection
 * can differ from it. topOffset only places the pull-to-refresh spinner, and
 * onFlipOpenStateChanged, when given, is called from the SectionView pager callbacks.
 */
class QuaraVanView(
    private val activity: FlipboardActivity,
    private val model: SectionHolder,
    private val section: Section,
    private val navFrom: String,
    private val navFromSection: Section? = null,
    private val navFromItem: FeedItem? = null,
    private val navFromFilter: UsageEvent.Filter? = null,
    private val launchedFromOtherApp: Boolean,
    private val isInHomeCarousel: Boolean,
    private val openSocialCard: Boolean = false,
    private val topOffset: Int,
    private val enabledpadPageFlipOnFirstPage: Boolean,
    private val onFlipOpenStateChanged: ((Boolean) -> Unit)? = null
) : BoardPage {

    /**
     * Child page currently in sectionContainer; null until the first loadSection, and replaced on
     * every switch after the old one is destroyed.
     */
    private var content: BoardPage? = null
    /**
     * Section shown by content; loadSection compares against it to tell a real switch from a
     * reselect.
     */
    private var currentSection: Section? = null
    /**
     * Holds the last value passed to setActive; isActive returns it, and loadSection applies it to
     * each new child.
     */
    private var refreshing = false

    /**
     * Inflated with a null parent, so root layout params are not resolved until the view is added
     * to a parent elsewhere.
     */
    @SuppressLint("InflateParams")
    val contentView = LayoutInflater.from(activity).inflate(
        R.layout.topic_space_layout,
        null
    ) as ViewGroup

    private val sectionContainer: ViewGroup = contentView.findViewById(R.id.topic_space_section_container)
    /**
     * The underline is drawn only when the page is not in the home carousel.
     */
    private val subsectionsBar = contentView.findViewById<QuaraVanSubsectionsBar>(R.id.topic_space_subsection_bar).apply {
        setShowUnderline(!isInHomeCarousel)
    }
    private val loadingIndicator: ProgressBar = contentView.findViewById(R.id.topic_space_loading)

    /**
     * Current translationY of the subsections bar; scrollListener keeps it between minus the bar
     * height and 0.
     */
    private var scrollOffset = 0f
    // state holder shared with the subsection views
    private val savedState = ParcelableHolder()

    init {
        // In the home carousel the bar gets an extra top margin from a dimension resource.
        if (isInHomeCarousel) {
            subsectionsBar.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = activity.resources.getDimensionPixelSize(R.dimen.topic_space_home_carousel_top_margin)
            }
        }
        // SRC_IN tints the indeterminate spinner drawable brand red while keeping its shape.
        loadingIndicator.indeterminateDrawable.setColorFilter(activity.getColorCompat(R.color.brand_red), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Read once at construction; it chooses the tab layout in onFeedSectionsUpdated and is what
     * shouldDiscardState reports.
     */
    private val tabletMode = DeviceProfile.isTablet()

    /**
     * animate is true for every tab load and false only from loadDefaultSection. useSectionLayout
     * chooses SectionLayout over SectionView, and bundle is only used by the SectionView path.
     */
    private fun loadSection(section: Section, animate: Boolean, isSubtab: Boolean, useSectionLayout: Boolean, bundle: Bundle? = null, subsections: List<ValidSectionLink>? = null) {
        if (currentSection != section) {
            currentSection = section
            // The old child is detached, deactivated and destroyed before the new one is built, so
            // two pages never share the container or stay active together.
            sectionContainer.removeAllViews()
            content?.setActive(false, false)
            content?.onDestroy()
            val view: View
            val page: BoardPage
            if (useSectionLayout) {
                if (animate) {
                    // Only a visible bar can have slid away. The old list's scroll listener is
                    // detached, the offset is reset and the bar slides fully back over 200 ms, so
                    // the new list starts with the bar shown.
                    if (subsectionsBar.isBarVisible) {
                        (content as? SectionLayout)?.removeScrollListener(scrollListener)
                        scrollOffset = 0f
                        subsectionsBar.animate().translationY(0f).setDuration(200).start()
                    }
                }
                // Subtab loads pass "subtab" as the nav origin. The parent topic section is passed
                // only when animate is true, so loadDefaultSection never passes it.
                val sectionLayout = SectionLayout(
                    activity,
                    model,
                    section,
                    if (isSubtab) "subtab" else navFrom,
                    launchedFromOtherApp,
                    isInHomeCarousel,
                    subsectionsBar.height,
                    { subsection ->
                        model.sections.remove(section)
                        // Picking a tab inside the layout removes the current section from
                        // model.sections, then loads the chosen one as an animated subtab, reusing
                        // the subsections list this call received.
                        val newSection = FlipboardManager.instance.currentUser.getSectionByLink(subsection)
                        loadSection(newSection, true, true, true, null, subsections)
                    },
                    if (animate) this.section else null,
                    subsections,
                    savedState,
                    navFromSection,
                    navFromItem,
                    navFromFilter = navFromFilter)
                // Created with a null bundle, so this path never restores from saved instance
                // state.
                sectionLayout.onCreate(null)
                if (animate) {
                    // The listener is added under the same condition that removes it above,
                    // keeping the bar offset tied to one list at a time.
                    if (subsectionsBar.isBarVisible) {
                        sectionLayout.addScrollListener(scrollListener)
                    }
                }
                view = sectionLayout.contentView
                page = sectionLayout
            } else {
                // The old SectionView's pager callbacks are unhooked before the new pager
                // registers the same ones.
                val oldSectionView = content as? SectionView
                oldSectionView?.pager?.apply {
                    removeOnFlipProgressChangedListener(::onFlipProgressChanged)
                    removeOnPageSelectedListener(::onPageSelected)
                }
                val sectionView = SectionView(
                    if (isSubtab) "subtab" else navFrom,
                    if (animate) this.section else null,
                    navFromSection,
                    navFromItem,
                    navFromFilter,
                    true,
                    section,
                    subsections,
                    savedState,
                    { subsection ->
                        val newSection = FlipboardManager.instance.currentUser.getSectionByLink(subsection)
                        loadSection(newSection, true, true, false, null, subsections)
                    },
                    !isInHomeCarousel && FlipboardManager.instance.currentUser.hasUid(),
                    FlipboardManager.instance.isLandscapeToPortraitRatio() && !section.isSingleColumn(),
                    launchedFromOtherApp,
                    isInHomeCarousel || animate,
                    isInHomeCarousel,
                    openSocialCard,
                    false,
                    activity
                )
                // Flip progress and page selection feed onFlipProgressChanged and onPageSelected,
                // which report the flip state and move the activity's flip view.
                sectionView.pager.addOnFlipProgressChangedListener(::onFlipProgressChanged)
                sectionView.pager.addOnPageSelectedListener(::onPageSelected)
                sectionView.pager.setBlockParentTouchesAfterFirstPage(true)
                sectionView.onCreate(bundle)
                // With first-page flipping enabled, the activity gets the pager at once; otherwise
                // onPageSelected hands it over once the user leaves page 0.
                if (enabledpadPageFlipOnFirstPage) {
                    activity.setFlipView(sectionView.pager)
                }
                val pullToRefreshLayout = SwipeRefreshLayout(activity)
                // The spinner starts at topOffset and travels one action bar height further down;
                // for example, with topOffset 100 and a 56 px bar it moves from 100 to 156.
                pullToRefreshLayout.setProgressViewOffset(false, topOffset, topOffset + activity.resources.getDimensionPixelOffset(R.dimen.action_bar_default_height_material))
                pullToRefreshLayout.setColorSchemeResources(R.color.brand_red)
                // A pull refreshes the section captured by this call, not whatever currentSection
                // is later.
                pullToRefreshLayout.setOnRefreshListener {
                    onPullToRefresh(section, pullToRefreshLayout)
                }
                pullToRefreshLayout.addView(sectionView.contentView)
                // The spinner follows the section's item events for as long as bindTo keeps them
                // tied to the layout. Load-more events are dropped, so paging further down does
                // not show the pull spinner.
                section.itemEventBus
                    .events()
                    .bindTo(pullToRefreshLayout)
                    .filter(::isNotLoadMore)
                    .observeOnMainThread()
                    .doOnNext { updateRefreshState(pullToRefreshLayout, it) }
                    .subscribe(ResultSubscriber())
                view = pullToRefreshLayout
                page = sectionView
            }
            // Both paths report feed errors the same way, with a subscription tied to the child's
            // own view.
            section.itemEventBus
                .events()
                .bindTo(view)
                .filter { it is Section.SectionItemEvent.Error }
                .map { it as Section.SectionItemEvent.Error }
                .doOnNext { showFeedError(view, it) }
                .subscribe(ResultSubscriber())
            sectionContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The new child takes on the current active flag, so switching tabs while active
            // leaves the new page active.
            page.setActive(refreshing, false)
            content = page
        } else {
            // Reselecting the shown section rebuilds nothing; it only offers the undo snackbar
            // when the child is not at its start.
            if (!isAtStart()) {
                showUndoSnackbar()
            }
        }
    }

    /**
     * Logs a reload usage event tagged as a pull-down, then asks FeedUpdater to refresh. When
     * updateFeed returns false, the spinner is stopped here, because otherwise only a later
     * Loading, MiddleMarker or Error event would change it.
     */
    private fun onPullToRefresh(section: Section, pullToRefreshLayout: SwipeRefreshLayout) {
        val event = UsageTracker.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, section)
        event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
        event.submit()
        if (!FeedUpdater.updateFeed(section, false, section.isSpecialFeed)) {
            pullToRefreshLayout.setRefreshing(false)
        }
    }

    private fun isNotLoadMore(it: Section.SectionItemEvent) = !it.isLoadMore

    /**
     * Loading turns the spinner on, MiddleMarker and Error turn it off, and null or any other
     * event leaves it unchanged.
     */
    private fun updateRefreshState(pullToRefreshLayout: SwipeRefreshLayout, it: Section.SectionItemEvent?) {
        when (it) {
            is Section.SectionItemEvent.Loading -> {
                pullToRefreshLayout.setRefreshing(true)
            }
            is Section.SectionItemEvent.MiddleMarker -> {
                pullToRefreshLayout.setRefreshing(false)
            }
            is Section.SectionItemEvent.Error -> {
                pullToRefreshLayout.setRefreshing(false)
            }
        }
    }

    /**
     * Shows a short "couldn't load" snackbar for every error, but records an exception only when
     * the event carries one.
     */
    private fun showFeedError(view: View, it: Section.SectionItemEvent.Error) {
        ShareHelper.showSnackbar(view, activity, R.string.couldnt_load_items, Snackbar.LENGTH_SHORT)
        it.exception?.let {
            recordException(it, "Error occurred during feed processing")
        }
    }

    /**
     * Fallback when there are no tabs or no fetch ran. It hides the bar and shows the topic itself
     * without animation as a non-subtab, using SectionLayout only for special feeds and passing
     * bundle on so a SectionView can restore.
     */
    private fun loadDefaultSection(bundle: Bundle?) {
        subsectionsBar.setSubsectionBarVisible(false)
        loadSection(section, false, false, section.isSpecialFeed, bundle)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // The bar moves opposite to the scroll and is clamped. With a bar height of 120:
            // offset 0 and dy 50 give -50; then dy 100 gives -150, clamped to -120; then dy -30
            // gives -90.
            scrollOffset = (scrollOffset - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
            subsectionsBar.translationY = scrollOffset
        }
    }

    /**
     * Tabs are read only from the first updated section. The first tab is opened by default, and
     * the layout depends on the NGL setting, the device and whether the page is in the home
     * carousel.
     */
    private fun onFeedSectionsUpdated(bundle: Bundle?, updatedFeedSections: List<Section>) {
        // tabs come from the sidebar group that has a "tabs" render hint
        val subsections = updatedFeedSections.getOrNull(0)?.sidebarGroups2
            ?.firstOrNull { group -> group.renderHints.firstOrNull { it.type == "tabs" } != null }
            ?.items?.mapNotNull { it.toValidSectionLink() }

        // subsections is null when there is no first section or no group with a tabs hint, and
        // empty when no item converts to a valid link; both cases show the topic itself.
        if (subsections == null || subsections.isEmpty()) {
            loadDefaultSection(bundle)
        } else {
            // load first section
            val defaultSection = subsections[0]
            // Example: a phone with forceNglForTopicSpaces off takes the last branch and gets a
            // SectionView. A tablet in the carousel shows the bar and uses SectionLayout.
            if (FlipboardSettings.config.forceNglForTopicSpaces || tabletMode) {
                if (isInHomeCarousel) {
                    // show subsections
                    subsectionsBar.bindSubsections(subsections, defaultSection.remoteId, savedState) { selectedSubsection ->
                        loadSection(FlipboardManager.instance.currentUser.getSectionByLink(selectedSubsection), true, true, true, null, null)
                    }
                    // load the first section once the bar has been laid out
                    if (ViewCompat.isLaidOut(subsectionsBar) && !subsectionsBar.isLayoutRequested) {
                        // The bar height must be final here, because SectionLayout is built with
                        // subsectionsBar.height and a height of 0 before layout would be passed
                        // on.
                        val section = FlipboardManager.instance.currentUser.getSectionByLink(defaultSection)
                        loadSection(section, true, false, true, null, null)
                    } else {
                        subsectionsBar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                // The listener removes itself first, so the default tab loads once
                                // even if layout runs again.
                                v.removeOnLayoutChangeListener(this)
                                val section = FlipboardManager.instance.currentUser.getSectionByLink(defaultSection)
                                loadSection(section, true, false, true, null, null)
                            }
                        })
                    }
                } else {
                    // Outside the carousel the bar stays hidden, and the tab list goes to the
                    // SectionLayout, which can switch tabs through the callback built in
                    // loadSection.
                    subsectionsBar.setSubsectionBarVisible(false)
                    val section = FlipboardManager.instance.currentUser.getSectionByLink(defaultSection)
                    loadSection(section, true, false, true, null, subsections)
                }
            } else {
                // Phone path without forced NGL: the bar is hidden and a SectionView receives the
                // tab list, switching through its own callback.
                subsectionsBar.setSubsectionBarVisible(false)
                val section = FlipboardManager.instance.currentUser.getSectionByLink(defaultSection)
                loadSection(section, true, false, false, null, subsections)
            }
        }
    }

    /**
     * Takes the spinner out of the hierarchy rather than just hiding it; it runs when the feed
     * subject completes.
     */
    private fun hideLoadingIndicator() {
        loadingIndicator.visibility = View.GONE
        contentView.removeView(loadingIndicator)
    }

    /**
     * Values within 0.001 of either end snap to 0 or 1, so small float drift still counts as fully
     * closed or fully open.
     */
    private fun onFlipProgressChanged(flipProgress: Float, scrollDx: Int, screenIndex: Int) {
        // snap values close to 0 or 1
        val clampedProgress = if (flipProgress < 0.001) {
            0f
        } else if (flipProgress > 0.999) {
            1f
        } else {
            flipProgress
        }

        // On screen 0, true is passed unless progress snapped to 1; for example, 0.9995 becomes 1
        // and passes false. On other screens a value is passed only when scrollDx is 0, true
        // unless progress is 0.
        if (screenIndex == 0) {
            onFlipOpenStateChanged?.invoke(clampedProgress != 1f)
        } else if (scrollDx == 0) {
            onFlipOpenStateChanged?.invoke(clampedProgress != 0f)
        }
    }

    private fun onPageSelected(currentPosition: Int, smoothScroll: Boolean) {
        // A jump to page 0 without smooth scrolling passes false at once.
        if (!smoothScroll && currentPosition == 0) {
            onFlipOpenStateChanged?.invoke(false)
        }
        // The activity gets the pager as its flip view past the first page, or on every page when
        // first-page flipping is enabled. Otherwise on page 0 it is cleared, which hands flipping
        // on the first page back to the activity.
        if (currentPosition > 0 || enabledpadPageFlipOnFirstPage) {
            val sectionView = content as? SectionView
            activity.setFlipView(sectionView?.pager)
        } else {
            activity.setFlipView(null)
        }
    }

    /**
     * Delegates to the child; with no child yet, saveState and getItems return null and isAtStart
     * returns true.
     */
    override fun saveState() = content?.saveState()

    override fun isAtStart() = content?.isAtStart() ?: true

    /**
     * Tablets always discard saved state, whatever the child holds.
     */
    override fun shouldDiscardState() = tabletMode

    /**
     * The shown child's section, which may be a subsection, or null before the first load; never
     * read from the constructor's section.
     */
    override fun getSection() = currentSection

    override fun scrollToPage(page: Int) {
        content?.scrollToPage(page)
    }

    override fun showUndoSnackbar(show: Boolean) {
        content?.showUndoSnackbar(show)
    }

    override fun getItems() = content?.getItems()

    /**
     * The flag is stored even with no child, so the next child created by loadSection starts in
     * the same state.
     */
    override fun setActive(active: Boolean, bumpScroll: Boolean) {
        refreshing = active
        content?.setActive(active, bumpScroll)
    }

    override fun isActive() = refreshing

    /** The NGL setting this page was built under; the carousel rebuilds the page when it changes. */
    val nglEnabled = DeviceProfile.isNglEnabled

    override fun onRestart() {
        content?.onRestart()
    }

    /**
     * Whether or not a fetch starts, loadSection is reached once: either from the subject's
     * results or directly through loadDefaultSection.
     */
    override fun onCreate(bundle: Bundle?) {
        // Serialized so that emissions from different threads are delivered one at a time;
        // handling then moves to the main thread.
        val updateFeedSubject = SubjectFactory.create<List<Section>>().toSerialized()

        updateFeedSubject.bindTo(activity)
            .observeOnMainThread()
            .doOnNext { onFeedSectionsUpdated(bundle, it) }
            .doOnComplete { hideLoadingIndicator() }
            .subscribe(ResultSubscriber())

        // With no bundle, updateFeeds reports whether a fetch began, and results then arrive on
        // the subject. With a bundle, nothing is fetched and the spinner is hidden, so the saved
        // state is restored directly.
        val shouldFetchSections = if (bundle == null) {
            FeedUpdater.updateFeeds(listOf(section), false, section.isSpecialFeed, 0, subject = updateFeedSubject, activity = activity)
        } else {
            loadingIndicator.visibility = View.GONE
            false
        }

        // When no fetch runs, nothing will reach the subject, so the topic is shown directly.
        if (!shouldFetchSections) {
            loadDefaultSection(bundle)
        }
    }

    /**
     * Only the child is destroyed; the stream subscriptions end through their bindTo targets.
     */
    override fun onDestroy() {
        content?.onDestroy()
    }


    /**
     * The JvmName avoids a JVM signature clash with the getContentView getter that Kotlin
     * generates for the contentView property.
     */
    @JvmName("contentViewGroup")
    fun getContentView(): ViewGroup {
        return contentView
    }

    /**
     * One instance exists per page and is handed to every child and to the subsection bar, so what
     * they store there outlives child switches.
     */
    class ParcelableHolder {
        var state: Parcelable? = null
        /** Views a page let go of (e.g. its toolbar), kept for the next page to reuse. */
        val recycledViews: MutableList<android.view.View> = mutableListOf()
    }
}
