/*
 * Nearly every item and section event is built by createEvent, which starts a UsageEvent from an
 * action and a category and adds the section, item, partner and page fields only when they are
 * given. The create methods return the event unsubmitted so callers can add fields; the track, log
 * and attach methods fill it in and submit it themselves. The many trackItem names are forwarding
 * aliases of logItemOpened or logItemViewed, and every ad event starts from adEvent. Nothing is
 * kept between calls.
 */
package tracking

import android.content.Context
import android.content.Intent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageManager

/**
 * The app's side of usage tracking: builds the [UsageEvent]s for sections, items, videos, ads and
 * deep links. Events are handed to the UsageManager, which batches them, keeps them on disk and
 * posts them.
 */
object UsageTracker {
    /**
     * Returns the object itself, so Java callers reach the same methods through getInstance().
     */
    @JvmStatic
    val instance: UsageTracker get() = this

    /**
     * Sends the usage events still kept on disk (a batch whose upload failed), as a new usage
     * session begins after a long pause.
     */
    fun flush() {
        // Uses the manager's network-available path to start the upload; when no UsageManager
        // instance exists the call does nothing.
        UsageManager.instance?.networkBecameAvailable()
    }

    /** An event about [section] and, when given, one of its items (at [position] in the feed). */
    @JvmStatic
    @JvmOverloads
    fun createEvent(
        category: EventCategory,
        action: EventAction,
        section: Section?,
        item: FeedItem? = null,
        service: String? = null,
        position: Int = -1,
    ): UsageEvent = UsageEvent.create(action, category).apply {
        // Each field is set only when its argument is present: a null section, item or service
        // adds nothing, and position is added only when it is 0 or more, so the default -1 sends
        // no page_num. Example: a section, a null item and position 3 give section_id and page_num
        // only.
        section?.let { set(CommonEventData.section_id, it.remoteId) }
        item?.let { set(CommonEventData.item_id, it.id) }
        service?.let { set(CommonEventData.partner_id, it) }
        if (position >= 0) set(CommonEventData.page_num, position)
    }

    /**
     * The same event as createEvent with position left at -1, so this overload never sets
     * page_num.
     */
    @JvmStatic
    @JvmOverloads
    fun create(category: EventCategory, action: EventAction, section: Section?, item: FeedItem? = null, service: String? = null) =
        createEvent(category, action, section, item, service)

    /** An event about an item known only by its id and type (e.g. an audio item). */
    @JvmStatic
    fun create(category: EventCategory, action: EventAction, section: Section?, itemId: String?, itemType: String?): UsageEvent =
        createEvent(category, action, section).set(CommonEventData.item_id, itemId).set(CommonEventData.item_type, itemType)

    /**
     * createEvent under an item-event name, with every argument given explicitly.
     */
    @JvmStatic
    fun createItemEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem?, service: String?, position: Int) =
        createEvent(category, action, section, item, service, position)

    /**
     * Only section_id is added; the item, partner and page fields stay out.
     */
    @JvmStatic
    fun createSectionEvent(category: EventCategory, action: EventAction, section: Section) = createEvent(category, action, section)

    /** A flip of a page that is no feed item (a URL), from the screen [navFrom]. */
    @JvmStatic
    fun createSectionEvent(feedType: String?, navFrom: String): UsageEvent =
        UsageEvent.create(EventAction.flip, EventCategory.item)
            .set(CommonEventData.type, feedType)
            .set(CommonEventData.nav_from, navFrom)

    /** The item-enter event: an item opened from [section]. */
    @JvmStatic
    @JvmOverloads
    fun createItemEvent(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        referUrl: String? = null,
        position: Int = -1,
        promoted: Boolean = false,
        filter: UsageEvent.Filter? = null,
    ): UsageEvent = createEvent(EventCategory.item, EventAction.enter, section, item, item.service, position).apply {
        set(CommonEventData.nav_from, navFrom)
        // refer_url, promoted and filter are added only when given. promoted is sent only as true,
        // so a false flag leaves the field out instead of sending false. The partner id comes from
        // item.service, and nav_from is always set.
        referUrl?.let { set(CommonEventData.refer_url, it) }
        if (promoted) set(CommonEventData.promoted, true)
        filter?.let { set(CommonEventData.filter, it) }
    }

    /**
     * Sends the enter event built by createItemEvent, adding the screen width in dp as
     * display_style when it is known.
     */
    @JvmStatic
    @JvmOverloads
    fun logItemOpened(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        referUrl: String? = null,
        screenWidthDp: Int? = null,
        position: Int = -1,
        promoted: Boolean = false,
        filter: UsageEvent.Filter? = null,
    ) {
        createItemEvent(item, section, navFrom, referUrl, position, promoted, filter).apply {
            screenWidthDp?.let { set(CommonEventData.display_style, it) }
        }.submit()
    }

    /**
     * trackItemOpened, trackItemEnter and the trackItemViewed overload below all forward unchanged
     * to logItemOpened, so each sends the item-enter event.
     */
    @JvmStatic
    @JvmOverloads
    fun trackItemOpened(item: FeedItem, section: Section?, navFrom: String?, referUrl: String? = null, screenWidthDp: Int? = null, position: Int = -1, promoted: Boolean = false, filter: UsageEvent.Filter? = null) =
        logItemOpened(item, section, navFrom, referUrl, screenWidthDp, position, promoted, filter)

    @JvmStatic
    fun trackItemEnter(item: FeedItem, section: Section?, navFrom: String?, referUrl: String?, screenWidthDp: Int?, position: Int, promoted: Boolean, filter: UsageEvent.Filter?) =
        logItemOpened(item, section, navFrom, referUrl, screenWidthDp, position, promoted, filter)

    /**
     * This signature, without firstView or timeSpent, sends the enter event; the trackItemViewed
     * overload that takes those arguments sends the exit event.
     */
    @JvmStatic
    fun trackItemViewed(item: FeedItem, section: Section?, navFrom: String?, referUrl: String?, screenWidthDp: Int?, position: Int, promoted: Boolean, filter: UsageEvent.Filter?) =
        logItemOpened(item, section, navFrom, referUrl, screenWidthDp, position, promoted, filter)

    /** The item-exit event: how long the item was viewed and how many of its pages were seen. */
    @JvmStatic
    @JvmOverloads
    fun logItemViewed(
        item: FeedItem,
        section: Section?,
        firstView: Boolean,
        numItems: Int,
        viewCount: Int,
        timeSpent: Long,
        navFrom: String?,
        referUrl: String? = null,
        readerMode: Boolean = false,
        position: Int = -1,
        promoted: Boolean = false,
        filter: UsageEvent.Filter? = null,
    ) {
        // first_view goes out as 1 or 0, time_spent, number_items and view_count go out as given,
        // and nav_from is always set.
        createEvent(EventCategory.item, EventAction.exit, section, item, item.service, position).apply {
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.time_spent, timeSpent)
            set(CommonEventData.number_items, numItems)
            set(CommonEventData.view_count, viewCount)
            set("first_view", if (firstView) 1 else 0)
            // As in the enter event, refer_url, promoted and filter appear only when given;
            // readerMode acts only when true, and then sets the type field to reader_mode.
            referUrl?.let { set(CommonEventData.refer_url, it) }
            if (readerMode) set(CommonEventData.type, UsageEvent.EventDataType.reader_mode)
            if (promoted) set(CommonEventData.promoted, true)
            filter?.let { set(CommonEventData.filter, it) }
        }.submit()
    }

    /**
     * trackItemViewed with these arguments, trackItemExit and trackItemViewTime all forward
     * unchanged to logItemViewed.
     */
    @JvmStatic
    @JvmOverloads
    fun trackItemViewed(item: FeedItem, section: Section?, firstView: Boolean, numItems: Int, viewCount: Int, timeSpent: Long, navFrom: String?, referUrl: String? = null, readerMode: Boolean = false, position: Int = -1, promoted: Boolean = false, filter: UsageEvent.Filter? = null) =
        logItemViewed(item, section, firstView, numItems, viewCount, timeSpent, navFrom, referUrl, readerMode, position, promoted, filter)

    @JvmStatic
    fun trackItemExit(item: FeedItem, section: Section?, firstView: Boolean, numItems: Int, viewCount: Int, timeSpent: Long, navFrom: String?, referUrl: String?, readerMode: Boolean, position: Int, promoted: Boolean, filter: UsageEvent.Filter?) =
        logItemViewed(item, section, firstView, numItems, viewCount, timeSpent, navFrom, referUrl, readerMode, position, promoted, filter)

    @JvmStatic
    fun trackItemViewTime(item: FeedItem, section: Section?, firstView: Boolean, numItems: Int, viewCount: Int, timeSpent: Long, navFrom: String?, referUrl: String?, readerMode: Boolean, position: Int, promoted: Boolean, filter: UsageEvent.Filter?) =
        logItemViewed(item, section, firstView, numItems, viewCount, timeSpent, navFrom, referUrl, readerMode, position, promoted, filter)

    /** A tap on the item at [position] of [section]'s feed. */
    @JvmStatic
    fun trackItemClick(section: Section?, item: FeedItem?, position: Int) {
        // With a null item, neither item_id nor partner_id is added; page_num is added when
        // position is 0 or more.
        createEvent(EventCategory.item, EventAction.click, section, item, item?.service, position).submit()
    }

    /** The end of a video session: play time, the furthest fifth reached and how playback began. */
    @JvmStatic
    fun trackVideoSessionEnd(
        item: FeedItem,
        section: Section?,
        durationMillis: Long,
        furthestSegment: Int,
        clipDurationSec: Int,
        startMethod: String?,
        startMethodReported: Boolean,
        adStarted: Boolean,
        navFrom: String?,
        adInfo: Any?,
        filter: UsageEvent.Filter?,
    ) {
        // view_count carries the furthest fifth as a percentage: segment index 0 gives 20 and
        // index 4 gives 100, so index 2 sends 60.
        createEvent(EventCategory.item, EventAction.playback, section, item, item.service).apply {
            set(CommonEventData.time_spent, durationMillis)
            set(CommonEventData.view_count, (furthestSegment + 1) * 20)
            set("duration", clipDurationSec)
            // The start method is sent once per session, with the first event carrying it.
            if (!startMethodReported) startMethod?.let { set(CommonEventData.method, it) }
            // The ad type is added only when an ad started and adInfo is present, and it is sent
            // as adInfo's toString text.
            if (adStarted) adInfo?.let { set(CommonEventData.ad_type, it.toString()) }
            set(CommonEventData.nav_from, navFrom)
            // filter is added only when given, while time_spent, view_count, duration and nav_from
            // are always set.
            filter?.let { set(CommonEventData.filter, it) }
        }.submit()
    }

    /** Progress through a video, as the share of its fifths seen. */
    @JvmStatic
    fun trackVideoProgress(item: FeedItem, section: Section?, progress: Int, viewedSegments: BooleanArray, navFrom: String?, filter: UsageEvent.Filter?) {
        // view_count gets progress as passed, while number_items counts the true entries of
        // viewedSegments, so [true, false, true, false, false] sends 2.
        createEvent(EventCategory.item, EventAction.viewed, section, item, item.service).apply {
            set(CommonEventData.view_count, progress)
            set(CommonEventData.number_items, viewedSegments.count { it })
            set(CommonEventData.nav_from, navFrom)
            filter?.let { set(CommonEventData.filter, it) }
        }.submit()
    }

    /** An app entry through a deep link to [path]. */
    @JvmStatic
    fun trackDeepLink(intent: Intent?, path: String, sectionId: String?, itemId: String?) {
        // Built without createEvent because the section and item are known only by id; refer_url
        // is the intent's data URI as a string, or null when the intent or its data is missing.
        UsageEvent.create(EventAction.navigate, EventCategory.app)
            .set(CommonEventData.url, path)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.item_id, itemId)
            .set(CommonEventData.refer_url, intent?.data?.toString())
            .submit()
    }

    /** Records who referred an item opened from outside the app (a link shared to a message). */
    @JvmStatic
    fun attachReferrer(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) {
        // No section goes to createEvent; section_id and item_id are then set from the given ids,
        // after the item's own id from createEvent. refer_url uses the EXTRA_REFERRER string extra
        // and falls back to the intent's data URI.
        createEvent(EventCategory.item, EventAction.link_webenter, null, item).apply {
            set(CommonEventData.section_id, sectionId)
            set(CommonEventData.item_id, itemId)
            set(CommonEventData.refer_url, intent.getStringExtra(Intent.EXTRA_REFERRER) ?: intent.data?.toString())
        }.submit()
    }

    @JvmStatic
    fun trackImpression(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        // A display action in the general category, marked by type and method; trackTap below
        // differs only in using the tap_action action.
        UsageEvent.create(EventAction.display, EventCategory.general).set(CommonEventData.type, type).set(CommonEventData.method, method).submit()
    }

    @JvmStatic
    fun trackTap(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(EventAction.tap_action, EventCategory.general).set(CommonEventData.type, type).set(CommonEventData.method, method).submit()
    }

    /**
     * Null when no ad is given.
     */
    @JvmStatic
    fun getAdType(ad: Ad?): String? = ad?.ad_type

    /** The token that ties usage of a section opened from [ad] back to the ad. */
    @JvmStatic
    fun adTrackingToken(ad: Ad): String? = ad.impressionValue

    /**
     * The base of every ad event: the item category with ad_id, ad_type and the id of the ad's
     * item, which is null when the ad carries no item. Callers add their own fields and submit.
     */
    private fun adEvent(action: EventAction, ad: Ad): UsageEvent =
        UsageEvent.create(action, EventCategory.item)
            .set(CommonEventData.ad_id, ad.ad_id)
            .set(CommonEventData.ad_type, ad.ad_type)
            .set(CommonEventData.item_id, ad.item?.id)

    /** Where a seen ad stood in [section]: the page it counted at, its number among the section's ads and its drift from the wanted gap. */
    @JvmStatic
    fun trackAdPlacement(section: Section, placementIndex: Int, adNumber: Int, drift: Int, ad: Ad) {
        // page_num carries the placement index and num_items the ad's number among the section's
        // ads; drift goes under its own custom key.
        adEvent(EventAction.viewed, ad)
            .set(CommonEventData.section_id, section.remoteId)
            .set(CommonEventData.page_num, placementIndex)
            .set(CommonEventData.num_items, adNumber)
            .set("drift", drift)
            .submit()
    }

    @JvmStatic
    fun trackAdClick(ad: Ad) {
        adEvent(EventAction.click, ad).submit()
    }

    @JvmStatic
    fun trackAdImpression(ad: Ad, impressionValue: String?, event: AdManager2.AdEvent2?, context: Context) {
        // The impression value goes out as tracker_token and the ad event's key as type, which is
        // null when no event is given.
        adEvent(EventAction.display, ad)
            .set(CommonEventData.tracker_token, impressionValue)
            .set(CommonEventData.type, event?.key)
            .submit()
    }
}
