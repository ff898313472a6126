/*
 * Measures one on-screen run of a section and reports it as usage events: beginSectionView zeroes
 * the counters, stamps the entry time and sends an enter event, pauses shift the entry time so
 * background time is left out, and endSectionView adds the elapsed time and sends an exit event
 * with the totals. Item displays are reported separately, each item id at most once per run,
 * through a set that also collects ids from views only marked visible. The companion's bus is one
 * process-wide stream shared by every tracker.
 */
package flipboard.gui.section

import app.feed.holders.CoverPackageItem
import app.feed.holders.FeedItemsSource
import app.feed.holders.PackageItem
import app.rx.ValueSubject
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

/**
 * Usage of one section while it is on screen: the time spent, flips, item clicks and the items
 * displayed, sent as a section enter/exit pair. The companion's bus carries [SectionTimeSpent]
 * from screens opened out of the section (detail, custom tab, video) back to its tracker.
 */
class SectionViewUsageTracker(
    val launchedFromHomeCarousel: Boolean = false,
    val parentSection: Section? = null,
    val navFromSection: Section? = null,
    val navFromItem: FeedItem? = null,
    val navFromFilter: UsageEvent.Filter? = null,
) {
    /** The form the feed layout builds it with; [reportsItems] tells that it reports its visible feed items. */
    constructor(
        reportsItems: Boolean,
        launchedFromHomeCarousel: Boolean,
        parentSection: Section?,
        navFromSection: Section?,
        navFromItem: FeedItem?,
        navFromFilter: UsageEvent.Filter?,
    ) : this(launchedFromHomeCarousel, parentSection, navFromSection, navFromItem, navFromFilter) {
        // Runs after the primary constructor and is the only way to set reportsItems, since its
        // setter is private.
        this.reportsItems = reportsItems
    }

    var reportsItems = false
        private set
    /**
     * The counters are public so item views can bump them directly, as storyboard flips do with
     * flipCount.
     */
    var timeSpent: Long = 0
    var scrollDistance: Long = 0
    var flipCount = 0
    var itemClickCount = 0
    /**
     * Wall-clock milliseconds; 0 means no run is active.
     */
    private var enteredAt = 0L
    private var pausedAt = 0L
    /**
     * Ids already reported or marked visible in this run; add returning false is what filters
     * repeats.
     */
    private val viewedItemIds = LinkedHashSet<String>()
    private val seenAdIds = LinkedHashSet<String>()
    private var adCount = 0

    /** A run is active between [start] and [end]. */
    fun isActive() = enteredAt != 0L

    fun start(section: Section, navFrom: String?) = beginSectionView(section, navFrom)

    fun end(section: Section, navFrom: String?) = endSectionView(section, navFrom)

    fun pause() = onPause()

    fun resume() = onResume()

    fun isPaused() = pausedAt != 0L

    /** Counts an ad placed in the part of the feed scrolled through. */
    fun countAd() {
        adCount++
    }

    /** Reports the feed items of the visible [items] (packages) of [section], once per run. */
    fun trackItems(items: List<PackageItem>, section: Section, @Suppress("UNUSED_PARAMETER") navFrom: String?) {
        // Flattens packages to legacy feed items: two item sources with 3 and 2 items plus one
        // cover package give 6 items, and any other package adds none.
        val feedItems = items.flatMap { item ->
            when (item) {
                is FeedItemsSource -> item.items.map { it.legacyItem }
                is CoverPackageItem -> listOf(item.coverItem.legacyItem)
                else -> emptyList()
            }
        }
        trackItemsViewed(feedItems, null, section)
    }

    fun beginSectionView(section: Section, navFrom: String?) {
        timeSpent = 0
        flipCount = 0
        itemClickCount = 0
        adCount = 0
        viewedItemIds.clear()
        enteredAt = System.currentTimeMillis()
        pausedAt = 0
        sectionEvent(EventAction.enter, section, navFrom).submit()
    }

    fun endSectionView(section: Section, navFrom: String?) {
        if (enteredAt != 0L) {
            // While paused, time is counted only up to the pause: entered at 1000, paused at 4000,
            // ended at 9000 adds 3000.
            val end = if (pausedAt != 0L) pausedAt else System.currentTimeMillis()
            timeSpent += end - enteredAt
        }
        enteredAt = 0
        // number_items carries flipCount, and view_count is the number of distinct item ids seen
        // in the run.
        sectionEvent(EventAction.exit, section, navFrom)
            .set(CommonEventData.time_spent, timeSpent)
            .set(CommonEventData.view_count, viewedItemIds.size)
            .set(CommonEventData.number_items, flipCount)
            .set(CommonEventData.tap_count, itemClickCount)
            .set("ad_count", adCount)
            .submit()
    }

    fun onPause() {
        // Ignored outside a run, and a second pause keeps the first pause time.
        if (enteredAt != 0L && pausedAt == 0L) pausedAt = System.currentTimeMillis()
    }

    fun onResume() {
        if (pausedAt != 0L) {
            // The time in the background is not counted.
            enteredAt += System.currentTimeMillis() - pausedAt
            pausedAt = 0
        }
    }

    fun onItemsDisplayed(items: List<FeedItem>, section: Section, displayStyle: String) {
        trackItemsViewed(items, null, section, displayStyle)
    }

    fun onFeedItemViewsDisplayed(items: List<FeedItem>) {
        // Records ids without sending an event, so these items are later skipped by
        // trackItemsViewed and not reported as displayed in this run.
        items.forEach { item -> item.id?.let { viewedItemIds.add(it) } }
    }

    fun trackItems(items: List<FeedItem>, parent: FeedItem?, section: Section, displayStyle: String) =
        trackItemsViewed(items, parent, section, displayStyle)

    fun trackVisibleItems(items: List<FeedItem>, parent: FeedItem?) {
        items.forEach { item -> item.id?.let { viewedItemIds.add(it) } }
    }

    fun trackItemsViewed(items: List<FeedItem>, parent: FeedItem?, section: Section? = null, displayStyle: String? = null) {
        // Each item is reported once per section view.
        val newItems = items.filter { item -> item.id != null && viewedItemIds.add(item.id!!) }
        // With no section the ids stay recorded, so a later call with a section will not report
        // them.
        if (newItems.isEmpty() || section == null) return
        UsageEvent.create(EventAction.display_item, EventCategory.item)
            .set(CommonEventData.section_id, section.remoteId)
            .set(CommonEventData.item_id, newItems.joinToString(",") { it.id!! })
            .set(CommonEventData.num_items, newItems.size)
            .set(CommonEventData.display_style, displayStyle)
            .apply { parent?.id?.let { set(CommonEventData.target_id, it) } }
            .submit()
    }

    fun logPageboxViewed(section: Section, item: FeedItem, displayStyle: String, type: String, index: Int) {
        // Page box displays go out on every call, with no per-run deduplication.
        UsageEvent.create(EventAction.pagebox_display, EventCategory.section)
            .set(CommonEventData.section_id, section.remoteId)
            .set(CommonEventData.display_style, displayStyle)
            .set(CommonEventData.type, type)
            .set(CommonEventData.item_id, item.id)
            .set(CommonEventData.page_num, index)
            .submit()
    }

    fun trackPageboxDisplayed(section: Section, item: FeedItem, displayStyle: String, type: String, index: Int) =
        logPageboxViewed(section, item, displayStyle, type, index)

    fun onAdSeen(ad: Ad) {
        // An ad without an id is not recorded.
        ad.ad_id?.let { seenAdIds.add(it) }
    }

    private fun sectionEvent(action: EventAction, section: Section, navFrom: String?): UsageEvent =
        UsageEvent.create(action, EventCategory.section)
            .set(CommonEventData.section_id, section.remoteId)
            .set(CommonEventData.nav_from, navFrom)
            .apply {
                // Each context field is set only when the tracker was given it.
                navFromSection?.let { set(CommonEventData.referring_section_id, it.remoteId) }
                parentSection?.let { set(CommonEventData.magazine_id, it.remoteId) }
                navFromItem?.id?.let { set(CommonEventData.item_id, it) }
                navFromFilter?.let { set(CommonEventData.filter, it) }
                if (launchedFromHomeCarousel) set(CommonEventData.method, UsageEvent.MethodEventData.home_carousel)
            }

    companion object {
        /** Time spent in screens opened from a section, posted to that section's tracker. */
        @JvmField
        val bus = ValueSubject<SectionTimeSpent>()

        /**
         * eventBus and events below are the same object as bus, not separate streams.
         */
        @JvmField
        val eventBus = bus

        @JvmField
        val events = bus

        @JvmStatic
        fun instance() = bus.events()

        @JvmStatic
        fun record(timeSpent: SectionTimeSpent) = bus.post(timeSpent)
    }
}
