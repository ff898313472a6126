/*
 * Shows a story board feed item as a horizontal carousel of pages, with an optional panning
 * background image behind multi-page entries. bind expands the item's children into
 * StoryBoardCarouselItem entries: muted children are filtered out, each multi-page child gets one
 * entry per page, and companion ads are spliced in. createItemView then builds one view per entry.
 * Page callbacks keep the background translated and panning, and swap which page is active.
 * setActive opens and closes a viewing window: it logs impressions and view duration, counts
 * clicks on the story board's ad, and drives the ad verification session. setViewFlags and
 * setStoryBoardListeners must be called before pages are created, because their fields are
 * lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.viewpager.widget.ViewPager


import flipboard.app.flipping.FlipEvents
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselActivatable
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import app.feed.bindToView

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

import app.util.MathUtils
import app.util.isNotNullOrEmpty
import app.util.subscribeOnMainThread

import verification.VerificationSession

import io.reactivex.rxjava3.disposables.Disposable

class StoryBoardView(context: Context) :
        FrameLayout(context), SectionItemView, CarouselView.ViewAdapter<StoryBoardView.StoryBoardCarouselItem>, ViewPager.OnPageChangeListener {

    private val carouselView by bindView<CarouselView>(IdRes.storyBoardCarousel)
    private val panningBackgroundImageView by bindView<PanningImageView>(IdRes.panningBackgroundImage)

    var feedItem: FeedItem? = null

    /**
     * Rebuilt by bind; onPageSelected, trackPageItems and trackAdImpression index into it by
     * carousel position.
     */
    private lateinit var carouselItems: List<StoryBoardCarouselItem>
    private var groupSection: Section? = null
    private lateinit var section: Section
    private lateinit var storyBoardViewFlags: SectionPagerAdapter.ItemViewFlags
    private lateinit var storyBoardClickListener: View.OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    /**
     * Content index given to single-page entries and to the first page of each multi-page entry;
     * trackPageItems only tracks entries whose index equals it.
     */
    private var itemIndexBase: Int = 0
    /**
     * Pixel offset from the previous onPageScrolled call, used to turn absolute offsets into
     * per-callback deltas.
     */
    private var lastScrollPosition: Int = 0
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    private var eventSubscription: Disposable? = null
    private var verificationSession: VerificationSession? = null

    /**
     * -1 means no viewing window is open; setActive(false) only logs a duration when this is
     * positive.
     */
    private var lastViewedTimeMs: Long = -1L

    /**
     * Carousel positions of the first and last page of a multi-page entry, or -1 when there is
     * none; computePanOffset measures the background position against this range.
     */
    private var focusedStartIndex = -1
    private var focusedEndIndex = -1

    /**
     * -1 until the first onPageSelected, so setActive and onPageSelected skip page work before any
     * page has been selected.
     */
    private var currentPage = -1
    /**
     * Counts clicks on this story board's own ad while it is active, and is reset on each
     * activation.
     */
    private val flipCount = AtomicInteger(0)

    /**
     * Distinct items whose display metric was logged during the current viewing window; its size
     * is reported on deactivation.
     */
    private val trackedItems = ArrayList<FeedItem>()

    init {
        LayoutInflater.from(context).inflate(LayoutRes.VIEW_STORY_BOARD, this)
    }

    /**
     * Reads the feedItem field for parentGroup and countItemsBeforeAd, so bind must assign
     * feedItem first.
     */
    private fun buildCarouselItems(storyboardItem: FeedItem): List<StoryBoardCarouselItem> {
        val result = ArrayList<StoryBoardCarouselItem>()
        // Muted children are only filtered when there is no ad. If every child is muted, or there
        // are none, the first original child is kept, or a "status" placeholder if the list was
        // null or empty. The filtered list is written back into the feed item.
        if (storyboardItem.flintAd == null) {
            var filteredItems: List<FeedItem> = storyboardItem.items?.filter { feedItem ->
                !FlipboardManager.instance.currentUser.isItemMuted(feedItem, false)
            } ?: emptyList()
            if (filteredItems.isEmpty()) {
                filteredItems = listOf(storyboardItem.items?.firstOrNull() ?: FeedItem("status"))
            }
            storyboardItem.items = filteredItems
        }
        storyboardItem.items?.forEach { storyBoardItem ->
            storyBoardItem.parentGroup = feedItem
            // Example: children A (single page) and B (span 3) give positions 0=A, 1=B#0, 2=B#1,
            // 3=B#2. That sets focusedStartIndex=1 and focusedEndIndex=3, and a later multi-page
            // child would overwrite both.
            if (storyBoardItem.multiPageSpan > 0) {
                var remaining = storyBoardItem.multiPageSpan
                var index = itemIndexBase
                while (remaining-- > 0) {
                    if (index == itemIndexBase) {
                        focusedStartIndex = result.size
                    }
                    focusedEndIndex = result.size

                    result.add(StoryBoardCarouselItem(storyBoardItem, index++))
                }
            } else {
                result.add(StoryBoardCarouselItem(storyBoardItem, itemIndexBase))
            }
        }
        storyboardItem.flintAd?.companion_ads?.forEach { companionAd ->
            // index -3 appends the companion ad after the last page
            if (companionAd.index >= 0 || companionAd.index == -3) {
                companionAd.companion_ad?.let {
                    val position = if (companionAd.index >= 0) countItemsBeforeAd(companionAd.index, result) else result.size
                    result.add(position, StoryBoardCarouselItem(it, itemIndexBase))
                }
            }
        }

        return result
    }

    /**
     * Counts entries before the first one whose item is the feed's child at adIndex, compared with
     * equals. If no entry matches, the count is the whole list size, so the ad lands at the end.
     */
    private fun countItemsBeforeAd(adIndex: Int, storyBoardCarouselItemList: List<StoryBoardCarouselItem>): Int {
        val itemBeforeAd = feedItem?.items?.get(adIndex)
        val itemsBeforeAd = mutableListOf<StoryBoardCarouselItem>()
        for (carouselItem in storyBoardCarouselItemList) {
            if (carouselItem.item == itemBeforeAd) {
                break
            }
            itemsBeforeAd.add(carouselItem)
        }

        return itemsBeforeAd.size
    }

    /**
     * Example with range 1..3: offset 0.4 gives 0.6, offset 3.5 gives -0.5, and offset 2.2 gives
     * 0. With no multi-page entry (-1..-1), any offset of 0 or more gives -1, which keeps the
     * background one width to the left.
     */
    private fun computePanOffset(pageOffset: Float): Float {
        return if (pageOffset < focusedStartIndex) {
            MathUtils.clamp(focusedStartIndex - pageOffset, 0f, 1f)
        } else if (pageOffset > focusedEndIndex) {
            MathUtils.clamp(focusedEndIndex - pageOffset, -1f, 0f)
        } else {
            0f
        }
    }

    /**
     * Ad entries (null item) and non-first pages of a multi-page entry are skipped, so paging
     * within one story only tracks it once.
     */
    private fun trackPageItems(position: Int) {

        val contentIndex = carouselItems[position].index
        val feedItem = carouselItems[position].item

        if (feedItem != null && contentIndex == itemIndexBase) {
            feedItem.parentGroup?.let {
                sectionViewUsageTracker?.trackItemsViewed(listOf(feedItem), it, section, "story_board")
            }

            // For an album the child items are tracked instead of the album itself.
            if (feedItem.isAlbum) {
                feedItem.items?.forEach { item ->
                    trackItemMetrics(item)
                }
            } else {
                trackItemMetrics(feedItem)
            }
        }
    }

    /**
     * The display metric is logged on every call, but trackedItems gains the item only once, so
     * the reported count stays distinct.
     */
    private fun trackItemMetrics(item: FeedItem) {
        val display = item.metricValues?.display
        if (display != null) {
            AdManager2.logAdMetricDefault(display, null, false, false)
            if (!trackedItems.contains(item)) {
                trackedItems.add(item)
            }
        }
    }

    private fun trackAdImpression(position: Int) {
        val ad = carouselItems[position].ad
        // Impressions are skipped when there is no impression value or impressionLogged is already
        // set.
        if (ad != null && ad.impressionValue != null && !ad.impressionLogged) {
            AdManager2.logImpression(ad.impressionValue, AdManager2.AdEvent2.IMPRESSION, ad.impression_tracking_urls, false, ad, null)
        }
    }

    override fun setPosition(offset: Int): Boolean {
        return false
    }

    override fun setActive(active: Boolean): Boolean {
        // Does nothing to pages until a page has been selected; the verification session below is
        // handled regardless.
        if (currentPage >= 0) {
            val view = carouselView.getViewAt(currentPage)
            if (active) {
                lastViewedTimeMs = SystemClock.elapsedRealtime()
                trackPageItems(currentPage)
                if (view is OverlayItemView) {
                    panningBackgroundImageView.animatePanToEnd()
                }

                if (view is CarouselActivatable) {
                    view.setCarouselPageActive(true)
                }

                flipCount.set(0)

                // Reference identity with this story board's flintAd, so clicks on other ads are
                // not counted.
                eventSubscription = AdManager2.clickedAds
                        .asFlowable()
                        .doOnNext { ad ->
                            if (ad === feedItem?.flintAd) {
                                flipCount.incrementAndGet()
                            }
                        }
                        .subscribe()

            } else {
                feedItem?.let { feedItem ->
                    val eventType = feedItem.metricValues?.viewed
                    // flipCount is reported as null rather than 0 when there were no clicks, and
                    // the distinct tracked count is passed alongside the duration.
                    if (eventType != null && lastViewedTimeMs > 0) {
                        val durationMs = SystemClock.elapsedRealtime() - lastViewedTimeMs
                        val flips = flipCount.get()
                        AdManager2.logAdMetricWithValue(feedItem.metricValues?.viewed, durationMs, trackedItems.size, if (flips != 0) flips else null, false)
                    }

                    lastViewedTimeMs = -1L

                    if (view is OverlayItemView) {
                        panningBackgroundImageView.stopPanning()
                    }

                    if (view is CarouselActivatable) {
                        view.setCarouselPageActive(false)
                    }

                    eventSubscription?.dispose()
                    eventSubscription = null
                    trackedItems.clear()
                }
            }
        }

        // Activation starts and resumes verification. Deactivation pauses it and re-attaches the
        // scripts, which replaces the session with a new one from VerificationSession.attach when
        // the ad has scripts.
        if (active) {
            verificationSession?.start()
            verificationSession?.resume()
        } else {
            verificationSession?.pause()
            attachVerificationScripts()
        }

        return active
    }

    /**
     * Builds the entries before handing them to the carousel, and then decides the extras. The
     * arrow hint appears only with more than one entry, unless the last child's customizations
     * disable it, and the ad label appears only when there is a flintAd.
     */
    override fun bind(groupSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        this.groupSection = groupSection
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)

        val customizations = item.items?.lastOrNull()?.customizer?.customizations
        val arrowHintDisabled: Boolean = customizations?.storyboardArrowHintDisabled == true
        if (carouselItems.size > 1 && !arrowHintDisabled) {
            carouselView.showArrowHint()
        }

        carouselView.setSectionAndItem(section, item)

        if (item.flintAd != null) {
            carouselView.showAdLabel()
        }

        attachVerificationScripts()
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): StoryBoardView? {
        return this
    }

    override fun isSticky(): Boolean {
        return false
    }

    /**
     * Every entry reports view type 0.
     */
    override fun getItemViewType(item: StoryBoardCarouselItem, position: Int): Int {
        return 0
    }

    /**
     * Muted items get a flagged placeholder, so pages reloaded after a mute change show the flag.
     * Multi-page items, and images with overlay customizations, get an OverlayItemView sized to
     * the parent height minus the carousel header. Other items use the shared section item view,
     * and entries without an item get an ad view.
     */
    override fun createItemView(storyBoardCarouselItem: StoryBoardCarouselItem, position: Int, convertView: View?, parent: ViewGroup): View {
        val feedItem = storyBoardCarouselItem.item
        val contentIndex = storyBoardCarouselItem.index
        val ad = storyBoardCarouselItem.ad
        if (feedItem != null) {
            if (FlipboardManager.instance.currentUser.isItemMuted(feedItem, false)) {
                val flaggedItemViewHolder = InflatedItemView(context, this, LayoutRes.FLAGGED_ITEM_VIEW)
                val flaggedText = flaggedItemViewHolder.view.findViewById<View>(IdRes.copy) as FLTextIntf
                flaggedText.setText(resources.getString(StringRes.flagged))
                flaggedItemViewHolder.view.setOnClickListener(storyBoardClickListener)
                return flaggedItemViewHolder.view
            } else if (feedItem.isMultiPage) {
                // Only page 0 of a multi-page item sets the shared background image.
                if (contentIndex == 0) {
                    panningBackgroundImageView.setImage(feedItem.image)
                }

                val overlayItemView = OverlayItemView(context)
                overlayItemView.setSize(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                overlayItemView.setIndex(contentIndex)
                overlayItemView.bind(groupSection, section, feedItem)
                return overlayItemView
            } else if (feedItem.isImage && isNotNullOrEmpty(feedItem.overlayCustomizations)) {
                val overlayItemView = OverlayItemView(context)
                overlayItemView.setSize(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                overlayItemView.setIndex(contentIndex)
                overlayItemView.bind(groupSection, section, feedItem)
                return overlayItemView
            } else {
                val itemView = SectionPagerAdapter.createItemView(LayoutInflater.from(context),
                        parent,
                        section,
                        null,
                        feedItem,
                        false,
                        storyBoardViewFlags,
                        true,
                        false,
                        storyBoardClickListener,
                        isFullBleed = false,
                        sectionViewUsageTracker = sectionViewUsageTracker)
                itemView.bind(groupSection, section, feedItem)
                itemView.view.setOnClickListener(storyBoardClickListener)
                itemView.setPosition(carouselView.headerHeight)
                return itemView.view
            }
        } else {
            val adItemView = View.inflate(context, LayoutRes.AD_ITEM_VIEW, null) as AdItemView
            // The asset is chosen for this view's current width and height.
            val asset = ad?.getBestAssetToDisplay(width, height, false)
            adItemView.setPlacedAd(section, AdManager2.PlacedAd(ad, asset))
            adItemView.bind(groupSection, section, ad?.item)
            return adItemView
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Stops background panning whenever a flip starts, and reloads all pages on user item
        // events so mute changes show up.
        bindToView(subscribeOnMainThread(FlipEvents.events()
                .filter { event -> event.message == FlipEvents.Message.FLIP_STARTED })
                .doOnNext { panningBackgroundImageView.stopPanning() }, this)
                .subscribe()
        bindToView(FlipboardManager.instance.currentUser.itemEvents.asFlowable(), this).subscribe {
            carouselView.reloadPages(true)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Example: offsets of 120 then 150 pixels give a delta of 30. Inside the focused range the
     * background follows the finger by that delta, and when the page settles (offset 0) it
     * animates its pan to the end instead.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val panningDelta = positionOffsetPixels - lastScrollPosition
        val panOffset = computePanOffset(position + positionOffset)
        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = panOffset * measuredWidth
        if (panOffset == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.animatePanToEnd()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(panningDelta)
            }
        }
        lastScrollPosition = positionOffsetPixels
    }

    override fun onPageSelected(position: Int) {

        // The first selection only records currentPage, because there is no previous page to
        // deactivate yet.
        if (carouselView.viewCount > 0 && currentPage >= 0) {

            val currentView = carouselView.getViewAt(currentPage)
            val nextView = carouselView.getViewAt(position)

            // Uses reference comparison: moving between pages of the same multi-page item falls
            // through to the branch below, which only toggles overlay activity without tracking,
            // logging a swipe or calling onHorizontalPageChange.
            if (position != currentPage && carouselItems[currentPage].item !== carouselItems[position].item) {
                if (nextView is CarouselActivatable) {
                    (nextView as CarouselActivatable).setCarouselPageActive(true)
                }
                if (currentView is CarouselActivatable) {
                    (currentView as CarouselActivatable).setCarouselPageActive(false)
                }
                trackPageItems(position)

                val event = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                event.set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                event.set(UsageEvent.CommonEventData.page_num, position)
                event.submit()

                onHorizontalPageChange.invoke()
            } else if (position != currentPage) {
                if (currentView is OverlayItemView) {
                    (currentView as OverlayItemView).setCarouselPageActive(false)
                }
                if (nextView is OverlayItemView) {
                    (nextView as OverlayItemView).setCarouselPageActive(true)
                }
            }

            // Runs on every selection with page work, including moves within one item; the
            // impressionLogged check inside limits repeats.
            trackAdImpression(position)
        }

        currentPage = position
    }

    /**
     * Must be called before pages are created, because createItemView reads this lateinit field.
     */
    fun setViewFlags(itemViewFlags: SectionPagerAdapter.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    /**
     * Both must be set before pages are created or selected, because createItemView and
     * onPageSelected read these lateinit fields.
     */
    fun setStoryBoardListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    /**
     * Leaves any existing session in place when the ad has no verification scripts.
     */
    fun attachVerificationScripts() {
        val verificationScripts = feedItem?.flintAd?.vendor_verification_scripts
        if (verificationScripts != null) {
            verificationSession = VerificationSession.attach(this, context, verificationScripts)
        }
    }

    /**
     * Exactly one of item or ad is non-null, depending on which constructor built it. index is the
     * page number within a multi-page item, otherwise itemIndexBase.
     */
    class StoryBoardCarouselItem {
        val item: FeedItem?
        val ad: Ad?
        var index: Int
            private set

        constructor(ad: Ad, index: Int) {
            item = null
            this.ad = ad
            this.index = index
        }

        constructor(item: FeedItem, index: Int) {
            this.item = item
            ad = null
            this.index = index
        }
    }
}
