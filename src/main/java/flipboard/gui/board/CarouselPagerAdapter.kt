/*
 * Turns a list of sections into the pages of a home carousel ViewPager: page 0 is the current
 * user's cover section, then each given section in order, then a board-creator page last.
 * setSections rebuilds that list and notifies the pager. instantiateItem builds a QuaraVanView or
 * a BoardCreator for a page and tags its view with the CarouselPage, so getItemPosition and
 * destroyItem can map views back to pages when the list changes. Page-change callbacks track
 * currentPage and drive the sliding title layout and the creator page's scroll animation.
 * Refreshes of stale sections wait until a non-empty section list has arrived, and every page
 * state is destroyed on the activity's DESTROY event.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.feed.SectionHolder
import app.feed.bindToActivity
import app.feed.recordException
import device.DeviceProfile
import app.experiments.SearchMoreTopicsOverride
import flipboard.activities.FlipboardActivity
import flipboard.gui.ViewBindings
import flipboard.io.SectionPermissions
import flipboard.model.Image
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import com.trello.rxlifecycle4.android.ActivityEvent as LifecycleEvent
import app.R.attr as ColorRes
import app.R.dimen as DimenRes
import app.R.string as StringRes
import quaravan.QuaraVanView
import app.util.MathUtils
import app.util.getThemeBoolean as getBooleanAttr
import app.util.observeOnMainThread
import java.util.concurrent.TimeUnit

/**
 * Acts as the pager's adapter, its page-change listener and the title source for
 * SlidingTitleLayout; init wires all three.
 */
internal class CarouselPagerAdapter(
        private val activity: FlipboardActivity,
        private val model: SectionHolder,
        private val viewPager: ViewPager,
        private val slidingTitleLayout: SlidingTitleLayout,
        private val onScrollPositionChanged: (Float) -> Unit,
        private var onCreateBoardClickListener: (TopicInfo) -> Unit,
        private val onFlipOpenStateChanged: (open: Boolean) -> Unit
) :
        PagerAdapter(),
        ViewPager.OnPageChangeListener,
        SlidingTitleLayout.ElementProvider {

    /**
     * Changed only by onPageSelected; starts at 0, the cover section page.
     */
    var currentPage: Int = 0
        private set

    /**
     * Exists only while the creator page's view is instantiated, so the scroll callbacks fall back
     * to defaults when it is null.
     */
    var boardCreationPage: BoardCreator? = null
        private set

    /**
     * Summed with secondaryPageSize as the topOffset of each section view.
     */
    private val primaryPageSize by ViewBindings.bindDimen(activity, DimenRes.primary_page_size)
    private val secondaryPageSize by ViewBindings.bindDimen(activity, DimenRes.secondary_page_size)

    /**
     * Saved state for the page at [Pair.first], handed to that page once when it is instantiated.
     */
    private var pendingState: Pair<Int, Bundle?>? = null

    /**
     * sectionsLoaded turns true only after a non-empty setSections; pendingRefresh keeps a refresh
     * request made before then.
     */
    private var sectionsLoaded = false
    private var pendingRefresh = false

    /**
     * Kept so a view instantiated later for the current page starts with the same active state.
     */
    private var flipOpen = false

    /**
     * Each page's index matches its list position when setSections builds it; getItemPosition
     * updates it after the list changes.
     */
    private var pages: List<CarouselPage> = listOf()

    /**
     * Holds only the ids passed to setSections, not the cover section's, and filters section title
     * events.
     */
    private var remoteIds = listOf<String>()

    /**
     * After init there are at least two pages (cover and creator), so this is at least 1.
     */
    val lastPageIndex: Int
        get() = count - 1

    /**
     * Null for the creator page, an index out of range, or a section page whose view is not
     * instantiated (state is null).
     */
    fun getBoardPage(pageIndex: Int) =
            (pages.getOrNull(pageIndex) as? CarouselPage.SectionCarouselPage)?.state

    // True for the last page, which holds the board creator.
    fun isCurrentPage(pageIndex: Int) = pageIndex == lastPageIndex

    /**
     * Destroys states but leaves them set on their pages.
     */
    fun destroyPages() {
        pages.forEach { (it as? CarouselPage.SectionCarouselPage)?.state?.onDestroy() }
    }

    /**
     * Checks if one or more of the sections in the pager adapter needs to be refreshed because
     * the cache time has passed without any updates, and if so it does that.
     */
    private fun refreshStaleSections() {
        // Keeps the sections of instantiated, active pages that are more than 15 minutes old; if
        // none remain, nothing is posted. Posting defers the update to a later pass of the main
        // loop.
        pages
            .asSequence()
            .mapNotNull(UnboxPageMapper)
            .filter(BoardVisibilityMapper)
            .mapNotNull(SectionPageMapper)
            .filter(StaleSectionFilter)
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.run { viewPager.post { refreshSections(this) } }
    }

    private fun refreshSections(sectionsToUpdate: List<Section>) =
        FeedUpdater.updateSections(sectionsToUpdate, true, false)

    /**
     * A request made before sections load is carried out by setSections once a non-empty list
     * arrives.
     */
    fun refreshSectionsWhenReady() {
        if (sectionsLoaded) refreshStaleSections()
        else pendingRefresh = true
    }

    fun setFlipOpenState(value: Boolean) {
        flipOpen = value
        // Only the current page is told now; a page instantiated later at currentPage reads
        // flipOpen itself.
        getBoardPage(currentPage)?.setActive(value, false)
    }

    // ViewPager.PagerdAdapter overrides
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (val item = pages[position]) {
            is CarouselPage.CreatorItem -> {
                // A new BoardCreator is built each time the page is instantiated; the FrameLayout
                // wrapper carries the tag.
                val boardCreationPage = BoardCreator(activity, onCreateBoardClickListener)
                FrameLayout(container.context).apply {
                    tag = item
                    addView(boardCreationPage.contentView)
                    container.addView(this)
                }.also { this.boardCreationPage = boardCreationPage }
            }
            is CarouselPage.SectionCarouselPage -> {
                // The saved bundle is used only if it belongs to this position, then cleared so it
                // is applied once; any other page gets onCreate(null). Storing the view in
                // item.state lets getBoardPage, refreshes and destroyItem reach it.
                val quaraVanView = pendingState?.takeIf { it.first == position }
                        ?.also { pendingState = null }
                        ?.second
                        .let { bundle ->
                            QuaraVanView(
                                activity,
                                model,
                                item.section,
                                "home_carousel",
                                null,
                                null,
                                null,
                                false,
                                isInHomeCarousel = true,
                                topOffset = primaryPageSize + secondaryPageSize,
                                enabledpadPageFlipOnFirstPage = false,
                                onFlipOpenStateChanged = onFlipOpenStateChanged
                            ).apply { onCreate(bundle) }
                        }
                        .also { item.state = it }
                // The tag lets destroyItem and getItemPosition recover the page from the view.
                quaraVanView.contentView.tag = item
                container.addView(quaraVanView.contentView)
                // The content view is the page object, which isViewFromObject compares by
                // identity.
                quaraVanView.contentView.also { if (position == currentPage) quaraVanView.setActive(flipOpen, false) }
            }
        }
        homeCarouselPagerTag.d {
            "[instantiateItem] ${pages[position]} : NEW (added at $position)"
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, i: Int, obj: Any) {
        (obj as View).apply {
            clearAnimation()
            container.removeView(this)
        }.also { view ->
            val position = view.tag
            homeCarouselPagerTag.d {
                "[destroyItem] $position : DESTROYED (was at $i)"
            }
            // The tag, not i, identifies what is removed. Destroying the current section page
            // first reports flip closed and clears activity.flipView, then destroys and drops its
            // state.
            when (position) {
                is CarouselPage.CreatorItem -> boardCreationPage = null
                is CarouselPage.SectionCarouselPage -> {
                    if (position.index == currentPage) {
                        onFlipOpenStateChanged(false)
                        activity.flipView = null
                    }
                    position.state?.onDestroy()
                    position.state = null
                }
            }
        }
        // Drops child views still animating out after their removal.
        container.clearDisappearingChildren()
    }

    override fun getCount() = pages.size

    /**
     * Called by ViewPager after notifyDataSetChanged. The creator page follows the last index:
     * when setSections grows from 0 to 3 sections, pages grow to 5 and the creator moves from 1 to
     * 4.
     */
    override fun getItemPosition(obj: Any): Int {
        val position = (obj as View).tag as CarouselPage

        return when (position) {
            is CarouselPage.CreatorItem -> {
                val item = lastPageIndex
                return if (position.index != item) {
                    homeCarouselPagerTag.d {
                        "[getItemPosition] $position : ${position.index} -> $item"
                    }
                    position.index = item
                    item
                } else {
                    homeCarouselPagerTag.d {
                        "[getItemPosition] $position : UNCHANGED"
                    }
                    POSITION_UNCHANGED
                }
            }
            is CarouselPage.SectionCarouselPage -> {
                // Looked up by remote id without logging, since a removed section is expected
                // here.
                val i = findSectionPage(position.section.remoteId, false)
                if (i == POSITION_NONE) {
                    homeCarouselPagerTag.d {
                        "[getItemPosition] $position : REMOVED"
                    }
                    return POSITION_NONE
                }
                // A view built under a different NGL setting is dropped so a new one is
                // instantiated.
                if (position.state?.nglEnabled != DeviceProfile.isNglEnabled) {
                    homeCarouselPagerTag.d {
                        "[getItemPosition] $position : REMOVED " +
                                "(disposing page view because NGL setting was modified)"
                    }
                    return POSITION_NONE
                }
                // If setSections created a new page object for this section, the state moves to it
                // and the view is retagged, so later lookups find the current object.
                if (position !== pages[i]) {
                    (pages[i] as CarouselPage.SectionCarouselPage).state = position.state
                    obj.tag = pages[i]
                }
                return if (position.index != i) {
                    homeCarouselPagerTag.d {
                        "[getItemPosition] $position : ${position.index} -> $i"
                    }
                    position.index = i
                    i
                } else {
                    homeCarouselPagerTag.d {
                        "[getItemPosition] $position : UNCHANGED"
                    }
                    POSITION_UNCHANGED
                }
            }
        }
    }

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    /**
     * The creator title depends on topic locale and the more-topics experiment; the today feed
     * uses its author name or a default string; other sections use the uppercased title, or an
     * ellipsis when it is null.
     */
    override fun getElementTitle(position: Int): CharSequence =
        when (val item = pages[position]) {
            is CarouselPage.CreatorItem -> {
                val instance = FlipboardManager.instance
                val it = if (instance.isTopicLocale() && SearchMoreTopicsOverride.instance.isMoreTopicsAltEnabled()) {
                    instance.context.getString(StringRes.create_board_more_topics_title)
                } else if (instance.isTopicLocale()) {
                    instance.context.getString(StringRes.create_board_topics_title)
                } else {
                    instance.context.getString(StringRes.create_board_title)
                }
                it
            }
            is CarouselPage.SectionCarouselPage -> when {
                item.section.isTodayFeed -> item.section.authorName
                        ?: FlipboardManager.instance.context.getString(StringRes.today_feed_title)
                else -> item.section.displayTitle?.uppercase() ?: "\u2026"
            }
        }

    fun getPageTrackingName(index: Int): String {
        return when (pages[index]) {
            is CarouselPage.CreatorItem -> "home_carousel_board_creation"
            is CarouselPage.SectionCarouselPage -> "home_carousel_section"
        }
    }

    override fun getPageLogo(position: Int): Image? {
        val fullLogo = (pages[position] as? CarouselPage.SectionCarouselPage)?.let {
            // The light masthead logo is chosen on a dark theme and the dark one otherwise; the
            // creator page has none.
            val isDark = activity.getBooleanAttr(ColorRes.is_dark_theme)
            if (isDark) it.section.meta.mastheadLogoLight else it.section.meta.mastheadLogoDark
        }
        return fullLogo
    }

    override fun getPageAvatar(position: Int): Image? =
            ((pages[position] as? CarouselPage.SectionCarouselPage)?.section?.meta?.mastHeadAvatarLight)

    /**
     * True only in a topic locale and only for the last index.
     */
    override fun isCreateBoardPageAt(page: Int): Boolean {
        return FlipboardManager.instance.isTopicLocale() && isCurrentPage(page)
    }

    override fun getPageCount() = count

    // The selected title is the current page; isCurrentPage marks the creator page (last index).
    override fun isPageSelected(page: Int) = page == currentPage

    override fun onPageScrolled(i: Int, f: Float, i1: Int) {
        // snapshot is the continuous scroll position. With 5 pages (last index 4, counter 3), i=3
        // and f=0.4 give snapshot 3.4, so slideStart is 0.4 and scrollProgressHalf is
        // clamp(3.4+1-4)=0.4; on any page before 3 both are 0.
        val snapshot = i + f
        val counter =  lastPageIndex - 1f
        val slideStart = if (snapshot > counter) snapshot - counter else 0f

        val scale = boardCreationPage?.searchTextScale ?: 1f
        val iconOffset = boardCreationPage?.searchIconOffset ?: 0f
        slidingTitleLayout.onCarouselScrolled(slideStart, scale, iconOffset)
        onScrollPositionChanged(slideStart)
        val scrollProgressHalf = MathUtils.clamp(snapshot + 1f - lastPageIndex, 0f, 1f)
        boardCreationPage?.onScrollProgress(scrollProgressHalf)
    }

    override fun onPageSelected(i: Int) {
        currentPage = i
    }

    override fun onPageScrollStateChanged(i: Int) {

    }

    /**
     * Uses remoteid as it stands on TocSection.
     */
    private fun isRemoteIdTracked(section: TocSection) = remoteIds.contains(section.remoteid)

    private fun updateSectionTitle(section: TocSection) {
        // Re-sets every title from the adapter rather than one element.
        slidingTitleLayout.setElements(this@CarouselPagerAdapter)
    }

    private fun isDestroyEvent(it: LifecycleEvent) = it == LifecycleEvent.DESTROY

    private fun onLifecycleEvent(it: LifecycleEvent) {
        destroyPages()
    }

    fun getSectionAt(pageIndex: Int) = (pages.getOrNull(pageIndex) as? CarouselPage.SectionCarouselPage)?.section

    fun getCurrentFeedItems() = getBoardPage(currentPage)?.getItems()

    fun setSections(sections: List<Section>) {
        homeCarouselPagerTag.d {
            "[setFavorites] ${sections.map(Section::displayTitle)}"
        }
        val items = mutableListOf<CarouselPage>()
        val me = FlipboardManager.instance.currentUser.coverSection
        // The cover section always takes page 0, even for an empty list.
        items.add(CarouselPage.SectionCarouselPage(items.size, me))
        sections.forEach { items.add(CarouselPage.SectionCarouselPage(items.size, it)) }
        remoteIds = sections.map(Section::remoteId)
        items.add(CarouselPage.CreatorItem(items.size))
        pages = items
        homeCarouselPagerTag.d {
            "               -> $items"
        }
        slidingTitleLayout.setElements(this)
        notifyDataSetChanged()
        // An empty list leaves sectionsLoaded false, so a pending refresh waits for real sections.
        if (sections.isNotEmpty()) {
            if (pendingRefresh) {
                pendingRefresh = false
                refreshStaleSections()
            }
            sectionsLoaded = true
        }
    }

    fun setPendingState(t: Pair<Int, Bundle?>?) {
        pendingState = t
    }

    fun findSectionPage(sectionId: String, logErrorIfNotFound: Boolean = true): Int {
        // Returns the first matching index through a non-local return; the cover page is searched
        // too.
        pages.forEachIndexed { index, item -> (item as? CarouselPage.SectionCarouselPage)?.section?.takeIf {
                it.matchesRemoteId(sectionId)
            }?.let {
                return@findSectionPage index
            }
        }
        if (logErrorIfNotFound) {
            recordException(
                    RuntimeException("Section not found in Home Carousel"),
                    "Looking for section: $sectionId,\n" +
                            "Current pages in adapter: $pages,\n" +
                            "Current pages in model: ${SectionPermissions.currentSections()}"
            )
        }
        // POSITION_NONE comes back for any id not found, logged or not.
        return POSITION_NONE
    }

    /**
     * These four function objects are the steps of the refreshStaleSections pipeline, in order.
     */
    private object UnboxPageMapper : (CarouselPage) -> BoardPage? {
        override fun invoke(it: CarouselPage) = (it as? CarouselPage.SectionCarouselPage)?.state
    }

    private object BoardVisibilityMapper : (BoardPage) -> Boolean {
        override fun invoke(it: BoardPage) = it.isActive()
    }

    private object SectionPageMapper : (BoardPage) -> Section? {
        override fun invoke(it: BoardPage) = it.getSection()
    }

    private object StaleSectionFilter : (Section) -> Boolean {
        /**
         * Stale means over 15 minutes: a section updated 16 minutes ago gives 960000 > 900000.
         */
        override fun invoke(it: Section) =
            (System.currentTimeMillis() - it.getLastUpdateTime()) > TimeUnit.MINUTES.toMillis(15L)
    }

    init {
        slidingTitleLayout.setPager(viewPager)
        // Keeps up to two pages on each side of the current one instantiated.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)
        // Gives the pager the cover and creator pages before any sections load.
        setSections(emptyList())

        // Title events for tracked sections are throttled to the last one in each 200 ms, handled
        // on the main thread, and bound to the activity.
        sectionTitleBus.events()
                .filter(::isRemoteIdTracked)
                .throttleLast(200, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .doOnNext(::updateSectionTitle)
                .bindToActivity(activity)
                .subscribe()
        // firstElement makes the page cleanup run for the first DESTROY event only.
        activity.lifecycle().filter(::isDestroyEvent).doOnNext(::onLifecycleEvent).firstElement().subscribe()
    }
}
