/*
 * Turns a section's stream of feed items into an ordered list of page groups for a flipping pager,
 * and places native, full-page and companion ads into that list. Item events from the section pass
 * through handleItemEvents into ungroupedItems. paginate then lays out the leftover items into
 * pages and adds them to groups until enough pages are queued past currentPage. Every assignment
 * to groups rebuilds the grouped-item set, clamps currentPage, posts notifyChanged on the UI
 * thread and re-checks whether ads may start. restoreState seeds groups and opens the item and
 * consent subscriptions that destroy later disposes. setSize must supply a non-zero page size
 * before any page is laid out.
 */
package flipboard.gui.section

import app.feed.BrandSafetyChecker
import android.graphics.Point
import android.os.Bundle
import androidx.collection.ArrayMap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.bridge.CcpaConsent as ConsentManager
import app.bridge.GdprConsentManager as GdprManager
import app.R
import app.feed.item.FeedItemPage.Companion as GroupStyle
import flipboard.activities.BaseActivity
import flipboard.app.flipping.FlipEvents as FlipTracker
import flipboard.gui.DialogHelper
import flipboard.gui.board.AdHelper
import flipboard.gui.board.destroyAdViews
import flipboard.gui.board.isBrandSafeAd
import flipboard.gui.section.item.AdItemView2
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager2
import flipboard.service.FeedItemCache
import flipboard.service.FeedItemValidator
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.ImagePrefetcher
import flipboard.service.PerformanceTracker
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import json.JsonMapper.fromJson
import json.JsonMapper.toJson
import rx.ResultSubscriber as ObserverAdapter
import app.util.DimensionUtils as ThreadHelper
import app.util.observeOnMainThread as observeOnMain
import app.util.subscribeOnComputation
import app.util.subscribeOnIo
import tracking.UsageTracker as UsageHelper
import app.util.bindTo
import util.doOnFirst
import util.excludeGrouped
import util.logError
import util.shouldShowRateMe
import java.util.ArrayList
import kotlin.reflect.KProperty

/**
 * notifyChanged receives the page list on the UI thread after each change. suppressCover makes
 * addItemToPagination drop section-cover items. inHomeCarousel makes paginate build a favorite
 * cover instead of regular pages whenever the list does not start with one. originalNavFrom and
 * openSocialCard are only passed to openItem for a preselected first item.
 */
class SectionPaginator(
        val section: Section,
        val notifyChanged: (List<Group>) -> Unit,
        private val suppressCover: Boolean,
        val activity: BaseActivity,
        private val inHomeCarousel: Boolean,
        val usageTracker: SectionViewUsageTracker,
        private val originalNavFrom: String,
        private val openSocialCard: Boolean) {

    /**
     * The native ad waiting for a slot. placeAd clears it once inserted and leaves it set while
     * too few pages exist, so later placeAd calls from addItemToPagination and setCurrentPage
     * retry it.
     */
    private var pendingAd: AdManager2.PlacedAd? = null
    /**
     * Index of the page on screen. The groups setter clamps it into 0..size-1, and an empty list
     * gives 0. setCurrentPage stores it unclamped.
     */
    private var currentPage = 0
    private var adSubscription: Disposable? = null
    /**
     * Holds the two consent-bus subscriptions opened by restoreState. destroy disposes them and
     * sets this to null, after which the ?.add calls do nothing.
     */
    private var consentSubscriptions: MutableList<Disposable>? = ArrayList()
    private var pendingSubscription: Disposable? = null
    /**
     * Single shared instances, so the `in` checks and `groups - placeholderGroup` find and remove
     * the same page objects that were added.
     */
    private val placeholderGroup = SectionLayoutEngine.createLoadingGroup()
    private val noContentGroup = SectionLayoutEngine.createNoContentGroup()
    /**
     * Ensures a preselected first item is opened at most once per paginator.
     */
    private var preselectHandled = false
    /**
     * Given createPageAfterCurrentGroup as its callback, so an inserted similar article becomes
     * its own page right after the current page, past any ad pages.
     */
    val pendingItemInserter = SimilarArticleHandler(section, ::createPageAfterCurrentGroup)
    /**
     * Keeps the end_of_feed usage event to a single submission.
     */
    private var endOfFeedLogged = false
    /**
     * Stays "network" unless the first cached item in restoreState switches it to "cache".
     */
    var navigationSource = "network"
        private set
    /**
     * Setting this to true runs checkAdConsent through BooleanDelegate. While it is false and
     * regular pages exist, paginate stops after the existing pages.
     */
    var entered: Boolean by BooleanDelegate(false)
    /**
     * True until checkAdConsent reinitialises the ad manager. Each full refresh sets it back to
     * true, which immediately re-runs the consent check.
     */
    private var adsNeedInit: Boolean by BooleanDelegate(true)
    /**
     * Set when a full refresh starts while pages are already showing. paginate then builds from an
     * empty list and swaps the result in only once it is non-empty, so the old pages stay visible
     * until a new first page exists.
     */
    private var coverOnly = false

    /**
     * Items received but not yet laid out into pages. The setter removes duplicates and drops
     * items that already sit in a page.
     */
    private var ungroupedItems: List<FeedItem> = emptyList()
        @Synchronized set(value) {
            val distinctUngrouped = value.distinct()
            // Example: assigning [a, b, a] keeps [a, b] and logs one duplicate.
            val duplicates = value.size - distinctUngrouped.size
            if (duplicates > 0) {
                logError(IllegalStateException("Duplicate ungrouped items in paginator"), "There were $duplicates duplicate items. Section is ${section.remoteId}")
            }
            // During coverOnly the current pages are about to be replaced, so items matching them
            // must stay pending.
            if (!coverOnly) {
                // Items that are already part of a group (and aren't ads) must not be grouped a second time
                val byAlreadyGrouped = distinctUngrouped.groupByTo(ArrayMap<Boolean, MutableList<FeedItem>>()) {
                    // The key is true only for non-ad items already in a page. Ad items always
                    // land in the false partition and are kept.
                    it.flintAd == null && groupedItemSet.contains(it)
                }
                // A partition with no members has no key in the map, hence the empty-list
                // fallback.
                val newItems: List<FeedItem> = byAlreadyGrouped[false] ?: emptyList()
                val alreadyGrouped: List<FeedItem> = byAlreadyGrouped[true] ?: emptyList()
                if (alreadyGrouped.isNotEmpty()) {
                    for (item in alreadyGrouped) {
                        // Each duplicate is written to the crash log as JSON before the single
                        // non-fatal error, so that report carries the details.
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.log("Duplicate item: ${toJson(item)}")
                        val flintAd = item.flintAd
                        if (flintAd != null) {
                            crashlytics.log("Ad for dupe: $flintAd")
                        }
                    }
                    logError(IllegalStateException("Ungrouped items in paginator that were already grouped"), "There were ${alreadyGrouped.size} duplicate items. Section is ${section.remoteId}")
                }
                field = newItems
            } else {
                field = distinctUngrouped
            }
        }
    /**
     * Flattened items of every page, rebuilt on each groups assignment. The ungroupedItems setter
     * and NewItem handling use it for membership tests.
     */
    private var groupedItemSet = setOf<FeedItem>()

    /**
     * The page list shown by the pager. Every write assigns a whole new list, and the setter then
     * performs the steps below in order.
     */
    var groups: List<Group> = emptyList()
        @Synchronized set(value) {
            groupedItemSet = value.flatMap { it.items }.toSet()
            field = value
            // Example: currentPage 7 with a new list of 5 pages becomes 4. An empty list gives -1,
            // which is raised to 0.
            currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)
            // The posted lambda reads groups when it runs, so it reports the newest list even if
            // another assignment happened in between.
            FlipboardManager.instance.runOnUiThread {
                notifyChanged(groups)
            }
            // Each change re-checks ad consent, which is how ads start once the first regular page
            // appears.
            checkAdConsent()
        }

    /**
     * Page size from setSize. While either value is 0, paginate adds no pages.
     */
    private var width = 0
    private var height = 0

    /**
     * The size supplier reads width and height at each call, so the ad manager always sees the
     * latest page size. Received ads go to onAdReceived.
     */
    val adManager: AdManager2 = AdManager2.create(section.remoteId, {
        Point(width, height)
    }) { adHolder -> onAdReceived(adHolder) }

    /**
     * Used as a floor for how many pages are kept ahead: 3 in paginate and 5 in updatePagination.
     * Example: a range of 4 and a prep count of 2 give 7.
     */
    private val carouselPageCount: Int
        get() = AdHelper.getAdInsertionRangeFlipping() + AdHelper.getAdPrepNgl() + 1

    /**
     * Inserts the full-page ad at its own page index. placeFullPageAd checks that index is at most
     * groups.size before calling.
     */
    @Synchronized
    private fun addGroupForAd(placedAd: AdManager2.PlacedAd) {
        log.d { "Adding the group on ${placedAd.ad.page}, current page is $currentPage" }
        val adGroup = SectionLayoutEngine.createAdGroup(section, placedAd)
        groups = groups.toMutableList().apply {
            add(placedAd.ad.page, adGroup)
        }
    }

    /**
     * The pending items with anything already in a page filtered out by excludeGrouped against the
     * current groups.
     */
    private fun remainingItems(): List<FeedItem> {
        return ungroupedItems.asSequence().excludeGrouped(groups).toList()
    }

    /**
     * Only the first page is checked.
     */
    private fun List<Group>.hasHomeCarouselCoverPage(): Boolean {
        return firstOrNull()?.pageType == Group.PageType.FAVORITE_COVER
    }

    /**
     * Inserts the pending native ad at the first index that is past both the current and last
     * shown page and at least min_items_before_shown pages after the last placed ad. Where the
     * target page is a lone regular item, it tries to share that page with the ad.
     */
    @Synchronized
    private fun placeAd() {
        val adHolder = pendingAd ?: return
        val ad = adHolder.ad ?: return
        // The item an ad refers to, if any, otherwise the ad item itself. It drives the template
        // checks and the cache entry below.
        val contentItem = ad.item?.refersTo ?: ad.item
        // Example: currentPage 4 and lastPageIndexShown 6 give 7. A lastPlacedPageIndex of 2 with
        // min_items_before_shown 5 gives 8, so insertIndex is 8.
        var insertIndex = (currentPage.coerceAtLeast(adManager.lastPageIndexShown) + 1)
                .coerceAtLeast(adManager.lastPlacedPageIndex + ad.min_items_before_shown + 1)
        AdManager2.log.d {
            "[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. (currentPage=$currentPage, lastAdIndex=${adManager.lastPlacedPageIndex}, insertIndex = $insertIndex, grouped pages count = ${groups.size}, ungrouped items count = ${ungroupedItems.size})"
        }
        // At or past the end, the ad stays pending until more pages exist.
        if (insertIndex < groups.size) {
            val isBrandSafetyAd = ad.isBrandSafeAd()
            AdManager2.log.d { "(Is Brand Safety ad? $isBrandSafetyAd)" }
            if (AdHelper.isBrandSafetyEnabled() && isBrandSafetyAd) {
                // The window of allowed slots ends at the last page marked brand-safety ok and
                // spans getAdInsertionRangeFlipping pages. Example: last safe index 10 with a
                // range of 3 gives a window of 8..10.
                val lastAdInsertionIndex = groups.indexOfLast { it.isBrandSafetyOk }
                val firstIndexInRange = lastAdInsertionIndex - AdHelper.getAdInsertionRangeFlipping() + 1
                // If no page is safe, or the slot lies past the window, the ad is dropped and
                // handed to replaceWithBackupAd.
                if (lastAdInsertionIndex == -1 || insertIndex > lastAdInsertionIndex) {
                    AdManager2.log.d {
                        "> Drop Brand Safety ad(${ad.ad_type} - ${contentItem?.type}), it wants to be inserted at index $insertIndex but lastAdInsertionIndex is $lastAdInsertionIndex"
                    }
                    pendingAd = null
                    adManager.replaceWithBackupAd(adHolder, currentPage, groups)
                    return
                }
                // Example: insertIndex 6 with a window of 8..10 moves to 8.
                if (insertIndex < firstIndexInRange) {
                    AdManager2.log.d { "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstIndexInRange" }
                    insertIndex = firstIndexInRange
                }
            }
            // Handles native ads that are not MRAID full-bleed and whose content is neither a DFP
            // custom template nor a storyboard section. Everything else falls through to the
            // full-page insertion below.
            if (!ad.item.isMraidFullBleed && (contentItem == null || !contentItem.isDfpCustomTemplateAd && !contentItem.isStoryboardSection)) {
                val group = groups[insertIndex]
                val hasFollowDiscovery = group.items.any { it.type == "follow_discovery" }
                // A plain page means at most one item, no group items and no franchise meta.
                val isSingleRegularItem = group.items.size <= 1 && group.items.none { it.isGroup } && group.franchiseMeta == null
                val adGroups: List<Group> = if (!ad.item.isGroup && isSingleRegularItem && !hasFollowDiscovery) {
                    // Lays out the page's items plus the ad as one page. The merged page replaces
                    // the original only if the layout really used more than one item.
                    val (mergedGroup, _) = SectionLayoutEngine.layoutPage(section, group.items + ad.item, emptyList(), ArrayList(), width, height, false)
                    if (mergedGroup != null && mergedGroup.items.size > 1) {
                        // The original page is removed first, so the merged page takes its index
                        // when added below.
                        groups = groups.toMutableList().apply { removeAt(insertIndex) }
                        listOf(mergedGroup)
                    } else {
                        // Otherwise the ad gets its own page in front of the existing one.
                        listOf(Group(section, SectionLayoutEngine.adTemplate, ad.item, Group.PageType.REGULAR))
                    }
                } else if (ad.item.isGroup) {
                    // Group ads become franchise pages, with any DFP companion appended after
                    // them.
                    var franchiseGroups = SectionLayoutEngine.buildFranchiseGroups(section, ad.item, emptyList(), width, height)
                    val dfpCompanionAd = ad.dfp_companion_ad
                    if (dfpCompanionAd != null) {
                        franchiseGroups = franchiseGroups + SectionLayoutEngine.createSingleItemGroup(section, dfpCompanionAd.ad.item)
                    }
                    franchiseGroups
                } else {
                    listOf(Group(section, SectionLayoutEngine.adTemplate, ad.item, Group.PageType.REGULAR))
                }
                // All ad pages go in at insertIndex, pushing the page that was there back.
                groups = groups.toMutableList().apply { addAll(insertIndex, adGroups) }
                pendingAd = null
                AdManager2.log.d { "native ad/promoted collection is placed at page index $insertIndex " }
                return
            }
            // The content item is cached before the full-page style placement.
            FeedItemCache.putForSection(section, contentItem)
            val adGroup = Group(section, SectionLayoutEngine.adTemplate, ad.item, Group.PageType.REGULAR)
            groups = groups.toMutableList().apply { add(insertIndex, adGroup) }
            pendingAd = null
            val dfpCompanionAd = ad.dfp_companion_ad
            if (dfpCompanionAd != null) {
                val companionGroup = SectionLayoutEngine.createSingleItemGroup(section, dfpCompanionAd.ad.item)
                // The companion page goes directly after the ad page.
                groups = groups.toMutableList().apply { add(insertIndex + 1, companionGroup) }
            }
            AdManager2.log.d { "FSA banner ad/direct native ad is placed at page index $insertIndex" }
        } else {
            AdManager2.log.d { "Couldn't insert because there weren't enough non-ads yet :(" }
        }
    }

    /**
     * Ad-manager callback. The work is posted to the UI thread and locked again there, because the
     * lock taken by this method is released as soon as the post returns.
     */
    @Synchronized
    private fun onAdReceived(adHolder: AdManager2.PlacedAd) {
        log.d { "Got ad: ${adHolder.ad}" }
        FlipboardManager.instance.runOnUiThread {
            synchronized(this@SectionPaginator) {
                // Non-native ads go through placeFullPageAd, which asks adManager for the next ad
                // rather than using this holder.
                if (!adHolder.ad.isNative) {
                    log.d { "It's full page!" }
                    AdManager2.log.info { "full page ad received with offset ${adHolder.ad.min_pages_before_shown}" }
                    placeFullPageAd()
                } else {
                    log.d { "It's native!" }
                    // Native ads whose item the user has muted are dropped.
                    if (!FlipboardManager.instance.currentUser.isItemMuted(adHolder.ad.item, false)) {
                        // An ad that is still pending is logged and then overwritten.
                        if (pendingAd != null) {
                            logError(IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                    "Existing ad is:\n ${toJson(pendingAd)}\n\nNew ad is:\n${toJson(adHolder.ad)}\n\nSame: ${pendingAd === adHolder}")
                        }
                        val item = adHolder.ad.item
                        if (item != null && item.isMraidAd) {
                            // MRAID ads are only placed once their view has finished loading
                            val mraidView = AdItemView2(activity)
                            // For MRAID ads the view is built and bound now. The ad only becomes
                            // pending once the view reports it has loaded, and the holder keeps
                            // the view.
                            mraidView.onMraidViewLoaded = {
                                pendingAd = adHolder
                                placeAd()
                            }
                            mraidView.bind(null, section, adHolder.ad.item)
                            adHolder.view = mraidView
                        } else {
                            pendingAd = adHolder
                            placeAd()
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds per-event side effects. seenFetchStarted is captured per call, so each returned stream
     * tracks its own fetch state.
     */
    private fun Observable<Section.SectionItemEvent>.handleItemEvents(): Observable<Section.SectionItemEvent> {
        var seenFetchStarted = false
        return doOnNext { event ->
            log.d { "Got event of type ${event.javaClass.simpleName} for ${section.displayTitle}" }
            when (event) {
                is Section.SectionItemEvent.FetchingMore -> insertPlaceholderIfMissing()
                is Section.SectionItemEvent.FetchStarted -> {
                    seenFetchStarted = true
                    // A full refresh, not a load-more: it removes the no-content page, enters
                    // coverOnly if pages are showing, clears inserted similar items and pending
                    // items, shows the placeholder, and requests ad reinitialisation.
                    if (!event.isLoadMore) {
                        synchronized(this@SectionPaginator) {
                            groups = groups - noContentGroup
                            coverOnly = hasRegularPages() || isShowingHomeCarouselCover()
                            pendingItemInserter.clearInsertedItems()
                            ungroupedItems = emptyList()
                            insertPlaceholderIfMissing()
                            adsNeedInit = true
                        }
                    } else {
                        insertPlaceholderIfMissing()
                    }
                }
                is Section.SectionItemEvent.ItemUpdated -> {
                }
                is Section.SectionItemEvent.NewItem -> {
                    // Items matching a page's source URL are skipped, except during coverOnly,
                    // when the old pages are being replaced.
                    val isAlreadyGrouped = !coverOnly && groupedItemSet.any { it.hasSameSourceUrl(event.item) }
                    // A NewItem before any FetchStarted is ignored. FetchEnded then takes
                    // section.items wholesale instead.
                    if (seenFetchStarted && !section.isMuted(event.item) && !isAlreadyGrouped) {
                        addItemToPagination(event.item)
                    }
                }
                is Section.SectionItemEvent.FetchFailed -> coverOnly = false
                is Section.SectionItemEvent.FetchEnded -> {
                    // This stream never saw FetchStarted, so pages are rebuilt from section.items
                    // in one pass.
                    if (!seenFetchStarted) {
                        if (!event.isLoadMore) {
                            groups = listOf(placeholderGroup)
                            adsNeedInit = true
                        }
                        ungroupedItems = section.items
                        log.d { "Paginating at the end, because we missed the fetch_started" }
                        paginate()
                    }
                    // In the carousel, a cover page replaces page 0 if none leads the list. It is
                    // forced when items are still pending.
                    if (inHomeCarousel && !isShowingHomeCarouselCover() && !coverOnly) {
                        insertCoverGroup(ungroupedItems.isNotEmpty())
                    }
                    // At end of feed, a minimum of 1 flushes every remaining item into pages
                    // before the placeholder is removed. Otherwise updatePagination may load more.
                    if (section.isEndOfFeed) {
                        paginate(1)
                        if (placeholderGroup in groups) {
                            groups = groups - placeholderGroup
                        }
                    } else {
                        updatePagination(currentPage)
                    }
                    ImagePrefetcher.prefetch(currentPage, groups)
                    val firstItem = section.items.firstOrNull()
                    val validItem = firstItem?.toValidItem()
                    // A preselected first item is opened once on the main thread with no
                    // transition. A finished feed of just that one item closes the activity.
                    if (validItem != null && firstItem != null && firstItem.preselected && !preselectHandled) {
                        preselectHandled = true
                        ThreadHelper.runOnMainThread {
                            openItem(validItem, section, adManager.pagesShownSinceLastAd,
                                    activity = activity,
                                    wasPreselected = true,
                                    viewToAnimateFrom = null,
                                    navFrom = originalNavFrom,
                                    openSocialCard = openSocialCard)
                            activity.overridePendingTransition(0, 0)
                            if (section.items.size == 1 && section.isEndOfFeed) {
                                activity.finish()
                            }
                        }
                    }
                }
                is Section.SectionItemEvent.FetchTiming -> {
                    PerformanceTracker.trackSectionLoad(section.sourceType, section.remoteId, event.timing, inHomeCarousel)
                }
            }
        }
    }

    /**
     * By default paginating waits for 5 pending items on large screens and 3 otherwise.
     */
    @Synchronized
    private fun paginate(minUngroupedItems: Int = if (FlipboardManager.instance.isLargeScreen) 5 else 3) {
        // Numbered sections wait until a full numbered page's worth of items is pending, unless
        // the feed has ended.
        if (!section.isEndOfFeed && section.meta.numbered && ungroupedItems.size < SectionLayoutEngine.numberedTemplate.numberOfItems) {
            return
        }
        var newGroups: List<Group> = if (coverOnly) emptyList() else groups

        // Stops when nothing remains. When more items may come, it also stops if regular pages
        // exist and either fewer than minUngroupedItems are pending or the view is not entered, or
        // if more than maxPagesAhead pages lie past currentPage. Example: currentPage 2 with 6
        // pages and a floor of 3 gives 4 > 3, so it stops.
        fun shouldStopPaginating(): Boolean {
            val maxPagesAhead = carouselPageCount.coerceAtLeast(3)
            return remainingItems().isEmpty() ||
                    section.hasMoreItems && hasRegularPages() && (ungroupedItems.size < minUngroupedItems || !entered) ||
                    section.hasMoreItems && newGroups.size - currentPage > maxPagesAhead
        }

        // A carousel without a cover only gets its cover in this call; no regular pages are built.
        if (inHomeCarousel && !newGroups.hasHomeCarouselCoverPage()) {
            if (width > 0 && height > 0) {
                val coverGroup = createFavoriteCover(false)
                if (coverGroup != null) {
                    newGroups = newGroups.toMutableList().apply { add(0, coverGroup) }
                }
            }
        } else {
            // Each iteration turns the first remaining item into one or more pages.
            while (!shouldStopPaginating() && width > 0 && height > 0) {
                val item = remainingItems().first()
                val flintAd = item.flintAd
                val companionAds = flintAd?.companion_ads?.firstOrNull()
                // Companion ads shown outside the carousel with index -2 are appended at once,
                // before the item's pages. Any other index is added after them.
                var extraGroup: Group? = if (companionAds?.companion_ad != null && companionAds.isOutsideCarousel) {
                    val companionGroup = SectionLayoutEngine.createAdGroup(section,
                            AdManager2.PlacedAd(companionAds.companion_ad, flintAd.getBestAssetToDisplay(width, height, false)))
                    if (companionAds.index == -2) {
                        newGroups = newGroups + companionGroup
                        null
                    } else {
                        companionGroup
                    }
                } else {
                    null
                }
                val dfpCompanionAd = flintAd?.dfp_companion_ad
                // A DFP companion replaces any extra page chosen above.
                if (dfpCompanionAd != null) {
                    extraGroup = SectionLayoutEngine.createSingleItemGroup(section, dfpCompanionAd.ad.item)
                }
                if (item.isGroup) {
                    // Ordinary groups expand into franchise pages. Storyboards, disco mods and
                    // recommended groups become a single page.
                    newGroups = if (!item.isStoryBoard && !item.isDiscoMod && !GroupStyle.isRecommendedGroup(item.groupType)) {
                        newGroups + SectionLayoutEngine.buildFranchiseGroups(section, item, newGroups.filter { it.pageType == Group.PageType.REGULAR }, width, height) - placeholderGroup
                    } else {
                        newGroups + Group(section, SectionLayoutEngine.adTemplate, item, Group.PageType.REGULAR) - placeholderGroup
                    }
                    ungroupedItems = ungroupedItems.drop(1)
                } else {
                    val contentGroups = newGroups.filterNot { it == placeholderGroup || it == noContentGroup }
                    // No content page exists yet, ignoring the placeholder and no-content pages.
                    val isFirstPage = contentGroups.isEmpty()
                    // The first page leaves room for the section header or banner
                    val availableHeight = if (section.showsHeaderOnFirstPage && isFirstPage) {
                        height - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.section_header_height)
                    } else if (!(section.showsBannerOnFirstPage && isFirstPage)) {
                        height
                    } else {
                        height - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.section_banner_height)
                    }
                    // layoutPage returns the new page together with the items it used, given the
                    // existing regular pages.
                    val (pageGroup, usedItems) = SectionLayoutEngine.layoutPage(section, remainingItems(),
                            newGroups.filter { it.pageType == Group.PageType.REGULAR }, ArrayList(), width, availableHeight, false)
                    if (pageGroup != null) {
                        // The placeholder goes away as soon as a real page is added.
                        newGroups = newGroups + pageGroup - placeholderGroup
                    }
                    ungroupedItems = ungroupedItems - usedItems
                }
                if (extraGroup != null) {
                    newGroups = newGroups + extraGroup
                }
            }
        }
        // At end of feed with no items, or with only section covers, the no-content page is placed
        // last. It is skipped when a section cover would stand without any regular page. In the
        // carousel hasSectionCover is false, so it is always added.
        if (section.isEndOfFeed && (section.isEmptyFeed || section.items.filter { !it.isSectionCover }.isEmpty())) {
            if (newGroups.lastOrNull() != noContentGroup) {
                val hasSectionCover = !inHomeCarousel && section.items.any { it.isSectionCover }
                val hasRegularPage = hasSectionCover && newGroups.any { it.pageType == Group.PageType.REGULAR }
                if (!hasSectionCover || hasRegularPage) {
                    // Subtracting and then adding moves the page to the end, so it appears exactly
                    // once.
                    newGroups = newGroups - noContentGroup + noContentGroup
                }
            }
        }
        // In coverOnly mode an empty result keeps the old pages, and the mode stays on.
        if (coverOnly) {
            if (newGroups.isNotEmpty()) {
                groups = newGroups
                coverOnly = false
            }
        } else if (groups !== newGroups) {
            groups = newGroups
        }
    }

    /**
     * Replaces the page at index 0 rather than inserting one, so the list length stays the same.
     */
    @Synchronized
    private fun insertCoverGroup(forceCoverGroupWithUnread: Boolean) {
        val coverGroup = createFavoriteCover(forceCoverGroupWithUnread)
        if (coverGroup != null) {
            groups = ArrayList(groups).apply { this[0] = coverGroup }
        }
    }

    /**
     * An empty feed shows only the no-content page. Otherwise more items are requested when fewer
     * than 10 are pending, fewer than maxPagesAhead pages lie past page, and the section can
     * fetch. Example: a floor of 5, 8 pages and page 4 give 4 < 5, so a fetch starts.
     */
    @Synchronized
    private fun updatePagination(page: Int) {
        val maxPagesAhead = carouselPageCount.coerceAtLeast(5)
        if (section.isEmptyFeed) {
            if (placeholderGroup in groups) {
                groups = groups - placeholderGroup
            }
            if (noContentGroup !in groups) {
                groups = groups + noContentGroup
            }
        } else if (ungroupedItems.size < 10 && groups.size - page < maxPagesAhead && section.canFetchMore && !section.isEndOfFeed) {
            log.d { "Fetching more" }
            FeedUpdater.loadMore(section, false)
            if (section.isFetching) {
                insertPlaceholderIfMissing()
            }
        }
    }

    /**
     * With brand safety enabled, ads wait until items are pending. If consent is still pending,
     * the flag set here lets the consent-bus handlers in restoreState retry. Setting adsNeedInit
     * to false does not re-run this check, because the delegate acts only on true.
     */
    private fun checkAdConsent() {
        val canFetchAds = !(AdHelper.isBrandSafetyEnabled() && ungroupedItems.isEmpty())
        if (entered && adsNeedInit && hasRegularPages() && canFetchAds) {
            if (ConsentManager.isConsentPending()) {
                AdManager2.log.d { "[${section.displayTitle}] Waiting for CCPA consent to fetch ads" }
                adManager.pendingConsent = true
            } else if (GdprManager.isConsentPending()) {
                AdManager2.log.d { "[${section.displayTitle}] Waiting for GDPR consent to fetch ads" }
                adManager.pendingConsent = true
            } else {
                adManager.reinit(0, 0, 0, null, groups)
                pendingAd = null
                adsNeedInit = false
            }
        }
    }

    /**
     * Builds a favorite cover from the pending items. It returns null when there are too few items
     * and forceToCreate is false.
     */
    @Synchronized
    private fun createFavoriteCover(forceToCreate: Boolean): Group? {
        val franchiseItems = ArrayList<FeedItem>()

        // Franchise items are flattened into their children, each marked with its parentGroup and
        // the franchise recorded, and only items eligible for paging are kept.
        val favoritables = ungroupedItems.asSequence()
                .flatMap { item ->
                    if (item.isGroup && !item.isStoryBoard && !item.isDiscoMod) {
                        franchiseItems.add(item)
                        item.items?.forEach { it.parentGroup = item }
                        item.items?.asSequence() ?: emptySequence()
                    } else {
                        sequenceOf(item)
                    }
                }
                .filter {
                    isEligibleForPaging(section, it)
                }.toList()

        // favDisqodItem is a disco mod among the first three. articleCount is the first item that
        // is not a disco mod.
        val favDisqodItem = favoritables.take(3).find {
            it.isDiscoMod
        }
        val articleCount = favoritables.find {
            !it.isDiscoMod
        }

        // When both exist they pair into a disco-mod cover. Otherwise the first three items are
        // used, and fewer than three are cut to one. Example: two items give a list of one.
        val verifiedO = if (favDisqodItem != null && articleCount != null) {
            listOf(articleCount, favDisqodItem) to true
        } else {
            favoritables.take(3).let {
                if (it.size < 3) {
                    it.take(1)
                } else {
                    it
                }
            }.run {
                this to false
            }
        }

        val (verified, containsAd) = verifiedO

        // Example: one item and no disco mod returns null unless forced. Forced with no items, it
        // yields a title-only cover.
        if (verified.size < 3 && !containsAd && !forceToCreate) {
            return null
        }

        val coverGroup = if (verified.isEmpty() && !containsAd) {
            // A synthetic post carrying the section title fills the single-item cover.
            val item = FeedItem("post").apply { title = this@SectionPaginator.section.displayTitle }
            Group(section, FavoriteCoverTemplates.single, mutableListOf(item), Group.PageType.FAVORITE_COVER)
        } else {
            // Each franchise is copied through a JSON round trip so the cover items can be removed
            // from the copy's children without touching the original, and the copy replaces it in
            // the pending list.
            franchiseItems.forEach { metaItem ->
                val copiedItem: FeedItem? = fromJson(toJson(metaItem), FeedItem::class.java)
                if (copiedItem != null) {
                    copiedItem.items = copiedItem.items?.filter { f -> !verified.contains(f) }
                    val list = ungroupedItems.toMutableList()
                    list[list.indexOf(metaItem)] = copiedItem
                    ungroupedItems = list
                }
            }
            // Cover items leave the pending list so they are not laid out again.
            ungroupedItems = ungroupedItems - verified

            val template = when {
                containsAd -> FavoriteCoverTemplates.discoMod()
                verified.size == 3 -> FavoriteCoverTemplates.triple
                else -> FavoriteCoverTemplates.single
            }

            Group(section, template, verified.toMutableList(), Group.PageType.FAVORITE_COVER)
        }
        return coverGroup
    }

    /**
     * Asks adManager for its next full-page ad and inserts it at the ad's page if that page is in
     * range. Ads with brand-safety keys are first checked against their neighbouring pages.
     */
    @Synchronized
    private fun placeFullPageAd() {
        if (!adManager.hasAdReady()) {
            return
        }
        if (currentPage >= 0 && currentPage < groups.size) {
            AdManager2.log.d { "[AD-PLACING] Placing full page ad" }
            val nextAd = adManager.getNextAdToPlace(currentPage, null, groups)
            val asset = nextAd?.asset
            // The ad needs an asset and a page index no larger than groups.size.
            if (nextAd != null && asset != null && nextAd.ad.page <= groups.size) {
                if (nextAd.brandSafetyKeys != null) {
                    val previousItems = groups.getOrNull(nextAd.ad.page - 1)?.items
                    val nextItems = groups.getOrNull(nextAd.ad.page)?.items
                    // An unsafe neighbour pushes the ad further back
                    val groupCompletables = listOfNotNull(
                            nextItems?.let {
                                BrandSafetyChecker.checkItemsSafe(it, nextAd.ad, nextAd.brandSafetyKeys).doOnError {
                                    nextAd.ad.page = nextAd.ad.page + 2
                                }
                            },
                            previousItems?.let {
                                BrandSafetyChecker.checkItemsSafe(it, nextAd.ad, nextAd.brandSafetyKeys).doOnError {
                                    nextAd.ad.page = nextAd.ad.page + 1
                                }
                            })
                    Completable.merge(groupCompletables).toObservable<Unit>()
                            .subscribeOnIo()
                            .doOnComplete {
                                adManager.markAdPlaced(nextAd)
                                addGroupForAd(nextAd)
                            }
                            .doOnError {
                                val unsafePosition = nextAd.ad.metricValues?.ad_unsafe_position
                                if (unsafePosition != null) {
                                    AdManager2.logAdMetricDefault(unsafePosition, nextAd.ad, false, false)
                                }
                            }
                            .takeUntil(FlipTracker.events().filter { it.message == FlipTracker.Message.FLIP_STARTED })
                            .doFinally { adManager.setPaused(false) }
                            .subscribe(ObserverAdapter())
                } else {
                    addGroupForAd(nextAd)
                }
            } else {
                AdManager2.log.d { "Ad was invalid :(" }
            }
            return
        }
        AdManager2.log.d { "Index $currentPage is outside 0..${groups.size - 1}" }
    }

    /**
     * Pending items are valid items, with section covers dropped when suppressCover is set. After
     * each addition it retries the native ad, paginates, then tries a full-page ad, in that order.
     */
    @Synchronized
    private fun addItemToPagination(feedItem: FeedItem) {
        if (FeedItemValidator.isValidItem(feedItem) && (!suppressCover || !feedItem.isSectionCover)) {
            ungroupedItems = ungroupedItems + feedItem
            placeAd()
            paginate()
            placeFullPageAd()
        }
    }

    /**
     * Returns true only when the placeholder was added.
     */
    fun insertPlaceholderIfMissing(): Boolean {
        return if (placeholderGroup !in groups) {
            groups = groups + placeholderGroup
            true
        } else {
            false
        }
    }

    /** The callers' names: a page appended while more items load, the settled page, the data source, the cover-only state. */
    fun insertCoverIfMissing(): Boolean = insertPlaceholderIfMissing()

    fun onPageIdle(page: Int) = onPageLanded(page)

    val contentSource: String
        get() = navigationSource

    val isCoverOnly: Boolean
        get() = coverOnly

    /** What a tap and the view's activity do to the related-story insertion. */
    val pager: SimilarArticleHandler
        get() = pendingItemInserter

    /** There are regular or cover pages for [saveState] to keep. */
    fun canSaveState(): Boolean =
        groups.any { it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER }

    fun isShowingHomeCarouselCover(): Boolean {
        return groups.hasHomeCarouselCoverPage()
    }

    fun hasRegularPages(): Boolean {
        return groups.any { it.pageType == Group.PageType.REGULAR }
    }

    /**
     * Finds the ad on the page: the group's ad holder first, then the first item carrying a flint
     * ad, then the franchise meta item.
     */
    fun onPageLanded(page: Int) {
        log.d { "Landed on page $page" }
        val group = groups.getOrNull(page)
        if (group != null) {
            val ad = group.ad?.ad
                    ?: group.items.firstOrNull { it.flintAd != null }?.flintAd
                    ?: group.franchiseMeta?.item?.flintAd
            log.d { "Ad here: ${ad?.ad_id}" }
            adManager.onPageLanded(page, ad, group.items.size, activity, null, groups) { seenAd ->
                usageTracker.onAdSeen(seenAd)
                // Example: a full-page ad at page 9 with lastPlacedPageIndex 4 gives 4 content
                // pages between them. With min_items_before_shown 3, the drift is 1.
                val placementIndex = if (!seenAd.isNative) seenAd.page else page
                val contentPagesSinceLastAd = placementIndex - adManager.lastPlacedPageIndex - 1
                val drift = contentPagesSinceLastAd - seenAd.min_items_before_shown
                UsageHelper.trackAdPlacement(section, placementIndex, seenAd.position - 1, drift, seenAd)
                seenAd.placementIndex = placementIndex
                seenAd.adDrift = drift
                seenAd.sectionId = section.remoteId
                AdManager2.log.d {
                    "Ad placement usage event: Ad ${seenAd.position - 1} (${seenAd.ad_type} - ${seenAd.item?.type}) at index $placementIndex, contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${seenAd.min_items_before_shown}, drift: $drift"
                }
            }
        }
        // Each landing also tries a full-page ad and more paginating.
        placeFullPageAd()
        paginate()
        // The event is logged once, on landing on the last page with nothing pending and no more
        // items to come.
        if (!endOfFeedLogged && page == groups.size - 1 && ungroupedItems.isEmpty() && !section.hasMoreItems) {
            val event = UsageHelper.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event.set(UsageEvent.CommonEventData.page_num, groups.size)
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            event.set(UsageEvent.CommonEventData.method, if (section.isTapToReload) "tap_to_reload" else "never_load_more")
            event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.currentUser.sections.count { !it.isEphemeral })
            event.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            event.submit()
            endOfFeedLogged = true
        }
    }

    /**
     * Restores pages from the bundle, or starts with the placeholder, then subscribes to item
     * events and consent changes.
     */
    @Synchronized
    fun restoreState(savedInstanceState: Bundle?) {
        val groupedItems = savedInstanceState?.getParcelableArrayList<Group>("grouped_items")?.let { restored ->
            section.loadItemsIfNeeded()
            // Only pages whose item count matches their template are restored.
            restored.filter {
                it.items.size == it.template.numberOfItems
            }
        }

        if (groupedItems != null) {
            groups = groupedItems
            // Ids that findItem cannot resolve are skipped.
            val ungroupedIds = savedInstanceState?.getStringArrayList("ungrouped_item_ids")
            if (ungroupedIds != null) {
                val current = ArrayList<FeedItem>()
                ungroupedIds.forEach {
                    section.findItem(it)?.run { current.add(this) }
                }
                ungroupedItems = current
            }
        } else {
            groups = listOf(placeholderGroup)
        }

        adsNeedInit = true
        var pageEvents = section.itemEventBus.events()
        // Cached items are used on a fresh start that is not already fetching and has no network.
        val useCachedItems = savedInstanceState == null && !section.isFetching && !FlipboardManager.instance.networkManager.isConnected

        // A fresh online start triggers a section update. A restored state relies on the event bus
        // alone.
        if (!useCachedItems && !section.forceCache) {
            if (savedInstanceState == null) {
                FeedUpdater.updateSection(section, true, false)
            }
            log.d { "Not using cached items" }
        } else {
            log.d { "Trying to use cached items" }
            // The cached stream runs first and its first element sets navigationSource to "cache".
            // ignoreElements forwards only its completion, after which live bus events follow.
            val existingItems = section.getExistingItems().handleItemEvents().filter { it is Section.SectionItemEvent.NewItem }
            pageEvents = pageEvents.startWith(
                    existingItems.doOnFirst { navigationSource = "cache" }
                            .ignoreElements()
                            .toObservable<Section.SectionItemEvent>()
            )
        }
        // Kept in adSubscription so destroy can dispose it.
        adSubscription = pageEvents.handleItemEvents().bindTo(activity).subscribe()

        // When consent arrives while ads were waiting, the check is retried and the waiting flag
        // is then cleared.
        consentSubscriptions?.add(ConsentManager.consentBus.events()
                .bindTo(activity)
                .observeOnMain()
                .doOnNext {
                    if (adManager.pendingConsent) {
                        AdManager2.log.d { "[${section.displayTitle}] consent ready is called, fetch an Ad" }
                        checkAdConsent()
                        adManager.pendingConsent = false
                    }
                }
                .doOnError { logError(it, null) }
                .subscribe())
        consentSubscriptions?.add(GdprManager.consentBus.events()
                .bindTo(activity)
                .observeOnMain()
                .doOnNext {
                    if (adManager.pendingConsent) {
                        AdManager2.log.d { "[${section.displayTitle}] GDPR consent ready is called, fetch an Ad" }
                        checkAdConsent()
                        adManager.pendingConsent = false
                    }
                }
                .doOnError { logError(it, null) }
                .subscribe())
    }

    /**
     * Clears the unplaced ad, destroys the views of web-view ads, then disposes every
     * subscription. The null consent list makes later adds do nothing.
     */
    fun destroy() {
        log.d { "Destroying paginator $this" }
        adManager.clearUnplacedAd()
        for (group in groups) {
            group.items.filter { it.isAdWithWebView }.forEach {
                val adHolder = it.adHolder
                if (adHolder != null) {
                    adHolder.destroyAdViews()
                }
            }
        }
        adSubscription?.dispose()
        adSubscription = null
        consentSubscriptions?.forEach { it.dispose() }
        consentSubscriptions = null
        pendingSubscription?.dispose()
        pendingSubscription = null
    }

    @Synchronized
    fun removeAdGroup(group: Group) {
        val index = groups.indexOf(group)
        // Only pages behind the current one are touched, and never the last placed ad's page.
        if (index >= 0 && index <= currentPage - 1 && index != adManager.lastPlacedPageIndex) {
            if (group.items.any { it.isAdWithWebView }) {
                FlipboardManager.instance.crashInfo.breadcrumbs.add("Removing ad after flipping away. Group has ${group.items.size} items")
                // A multi-item page loses its web-view ads and is rebuilt with a template for the
                // remaining count; for example 3 items with one ad use a 2-item template. With no
                // matching template, the page is dropped.
                if (group.items.size != 1) {
                    val items = group.items.filter { !it.isAdWithWebView }
                    val newTemplate = FlipboardManager.instance.sectionTemplates.find {
                        it.numberOfItems == items.size
                    }
                    if (newTemplate == null) {
                        logError(IllegalStateException("Couldn't find template for group with ${items.size} items"))
                        groups = groups - group
                    } else {
                        groups = groups.map {
                            if (it === group) {
                                Group(section, newTemplate, items, group.pagebox, true, width, height, false)
                            } else {
                                it
                            }
                        }
                    }
                } else {
                    groups = groups - group
                }
                // The ad views are destroyed after the page leaves the list.
                group.items.filter { items -> items.isAdWithWebView }.forEach {
                    val adHolder = it.adHolder
                    if (adHolder != null) {
                        adHolder.destroyAdViews()
                    }
                }
            }
        }
    }

    /**
     * Removes franchise pages whose meta item id matches, refills through paginate, and thanks the
     * user with a toast.
     */
    @Synchronized
    fun removeGroupById(id: String) {
        groups = groups.filter {
            id != it.franchiseMeta?.item?.id
        }
        paginate()
        DialogHelper.showToast(activity, activity.getString(R.string.carousel_thank_you_feedback))
    }

    /**
     * The section reset is posted to the IO thread without waiting. Only regular and cover pages
     * are saved, and pending items are saved as ids under the keys restoreState reads.
     */
    fun saveState(): Bundle {
        FlipboardManager.instance.runOnIo {
            section.reset()
        }

        return Bundle().apply {
            val regularGroups = groups.filter {
                it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER
            }
            putParcelableArrayList("grouped_items", ArrayList(regularGroups))
            putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { it.id }))
        }
    }

    fun setCurrentPage(page: Int) {
        currentPage = page
        updatePagination(page)
        placeAd()
        // The rate-me item gets a timestamped id so each one is distinct, and is put first so it
        // lands on the next page laid out.
        if (page > 0 && shouldShowRateMe()) {
            val feedItemSynRateMe = FeedItem()
            feedItemSynRateMe.type = "synthetic-rate-me"
            feedItemSynRateMe.id = "synthethic-rate-me-${System.currentTimeMillis()}"
            synchronized(this@SectionPaginator) {
                ungroupedItems = listOf(feedItemSynRateMe) + ungroupedItems
            }

            FlipboardManager.instance.preferences.edit().putInt("rate_launch", FlipboardManager.instance.launchCount)
                    .putLong("rate_time", System.currentTimeMillis()).apply()
        }
        // Example: 10 pages at page 8 leaves 2, so paginate runs.
        if (groups.size - currentPage <= 2) {
            paginate()
        }
    }

    /**
     * Runs only when the size really changes. paginate runs on a computation thread, with a
     * minimum of 1 once loading has finished so every item is laid out.
     */
    fun setSize(newWidth: Int, newHeight: Int) {
        if (width != newWidth || height != newHeight) {
            width = newWidth
            height = newHeight
            Observable.empty<Any>().subscribeOnComputation().doOnComplete {
                if (section.isFinishedLoading) {
                    paginate(1)
                } else {
                    paginate()
                }
            }.subscribe()
        }
    }

    /**
     * The local currentPage shadows the field. Starting after the current page, it skips ad pages
     * and pages led by a flint ad. Example: current 3, an ad at 4 and content at 5 gives an insert
     * at 5. Past the end, the page is appended.
     */
    @Synchronized
    fun createPageAfterCurrentGroup(insertedItem: FeedItem) {
        var currentPage = currentPage
        while (++currentPage < groups.size) {
            val group = groups[currentPage]
            if (group.pageType == Group.PageType.AD) {
                continue
            } else {
                val item = group.items?.firstOrNull()
                if (item?.flintAd != null) {
                    continue
                } else {
                    break
                }
            }
        }

        val insertedGroup = Group(section, SectionLayoutEngine.adTemplate, insertedItem, Group.PageType.REGULAR)
        val list = ArrayList(groups)
        list.add(currentPage, insertedGroup)
        groups = list
    }

    companion object {
        /**
         * A post, video, storyboard section or disco mod counts, if it is valid and not muted.
         */
        fun isEligibleForPaging(section: Section, item: FeedItem): Boolean {
            return (item.isPost || item.isVideo || item.isStoryboardSection || item.isDiscoMod) && FeedItemValidator.isValidItem(item) && !section.isMuted(item)
        }
    }

    /**
     * Setting true triggers checkAdConsent, while setting false is silent. It is an inner class so
     * it can reach the paginator.
     */
    inner class BooleanDelegate(private var value: Boolean) {
        operator fun getValue(thisRef: Any, prop: KProperty<*>): Boolean = value
        operator fun setValue(thisRef: Any, prop: KProperty<*>, newValue: Boolean) {
            value = newValue
            if (newValue) {
                checkAdConsent()
            }
        }
    }
}
