/*
 * Decides when the next feed ad may be requested, loads it and hands each loaded ad to the
 * tryToPlaceAd callback. Placed ads live in a TreeMap keyed by item index that the caller owns and
 * exposes through getPlacedAds. The class keeps its own request state: an ad counter, a cached ad,
 * the in-flight subscription and the canPlaceAd gate. maybeFetchAd returns early unless placement
 * is open, nothing is in flight, no fetched ad is still waiting and the ad limit is not reached;
 * it then builds a load observable and passes it to subscribeAds. subscribeAds prepares any view
 * the ad needs (MRAID container, VAST player or native video floater) before placing it.
 * Persistent video ads are frequency-capped through a timestamp kept in shared preferences.
 */
package flipboard.service

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import app.experiments.RemoteConfigFlags
import app.feed.AdLoaderHelper
import app.feed.Logger
import app.feed.ShareHelper
import app.feed.recordExceptionWithDefaults
import app.time.toMillis
import app.util.DimensionUtils
import app.util.getStringOrNull
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import app.util.subscribeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.DialogHelper
import flipboard.gui.FloaterManager
import flipboard.gui.MraidAdContainerView
import flipboard.gui.VastAdView
import flipboard.gui.board.AdHelper
import flipboard.gui.board.AdViewRecycler
import flipboard.gui.board.BrandSafetyTargeting
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import ads.BaseAdSession as AdCallback
import ads.AdQueryConfig
import rx.ResultSubscriber
import app.R
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * Holds fetch and placement state for one feed. An adLimit of -1 means no limit. getPlacedAds and
 * tryToPlaceAd connect the class to the caller's placement map and placement logic.
 */
class AdManager(private val activity: FlipboardActivity,
                private val fromBriefing: Boolean,
                private val adLimit: Int = -1,
                private val adQueryConfig: AdQueryConfig,
                private val getPlacedAds: () -> TreeMap<Int, AdManager2.PlacedAd>,
                private val tryToPlaceAd: (AdManager2.PlacedAd) -> Unit) {

    /**
     * Number of ads counted so far through advanceAdCount. resetWebViewAds sets it back to 0.
     * Loaders receive adCount + 1 as the ordinal of the next ad, and getAdPacing uses it too.
     */
    private var adCount = 0

    /**
     * The ad most recently emitted by subscribeAds. It is stored before tryToPlaceAd runs, so
     * maybeFetchAd can offer it again instead of fetching. advanceAdCount and discardUnseenAds
     * clear it.
     */
    private var cachedAd: AdManager2.PlacedAd? = null

    /**
     * Non-null while a load subscription is active, which makes it the in-flight flag checked by
     * maybeFetchAd. The doFinally step in subscribeAds clears it.
     */
    private var adDisposable: Disposable? = null

    /**
     * Per-ad boolean arrays created on demand by getImpressionFlags and dropped all at once by
     * resetWebViewAds.
     */
    private val impressionFlags = HashMap<Ad, BooleanArray>()

    /**
     * Blocks new fetches while a persistent video or a brand-safety replacement is in progress. It
     * is reopened by resetCanPlaceAd, by floater dismissal, by resetWebViewAds and by any ad that
     * takes the plain path in subscribeAds.
     */
    private var canPlaceAd = true

    fun resetCanPlaceAd() {
        canPlaceAd = true
    }

    /**
     * True when the persistent-video cooldown has passed. The preference override wins unless it
     * is -1 or absent, in which case the configured timeout is used. A missing last-seen timestamp
     * reads as 0, so the elapsed time becomes the whole current clock value.
     */
    private val shouldShowPersistentVideo: Boolean
        get() {
            val overrideValue = getStringOrNull(AppPreferences.sharedPreferences, "pref_key_persistent_video_ad_frequency_cap_override")
                ?: "-1"
            val override = overrideValue.toInt()
            val timeout = if (override == -1) FlipboardSettings.config.showPersistentVideoTimeoutSeconds else override.toLong()
            val lastSeen = System.currentTimeMillis() - AppPreferences.sharedPreferences.getLong("last_persistent_video_ad_seen", 0)
            // Compares elapsed milliseconds against the timeout after toMillis conversion; the
            // comparison is strict, so elapsed time exactly equal to the timeout still counts as
            // too soon.
            return lastSeen > timeout.toLong().toMillis()
        }

    /**
     * Example: with adLimit 3, the limit is reached once adCount is 3. With adLimit -1 this is
     * always false.
     */
    private val isAtAdLimit: Boolean
        get() = adLimit != -1 && adCount >= adLimit

    fun isFromBriefing(): Boolean = fromBriefing

    /**
     * Returns the highest index holding a placed ad, or -1 when nothing is placed. maybeFetchAd
     * and getWebViewAdIndices both compare against this value.
     */
    fun getLastPlacedIndex(): Int {
        return getPlacedAds().lastEntry()?.key ?: -1
    }

    /**
     * Returns the TreeMap subMap over the map that getPlacedAds returns; each bound can be
     * inclusive or exclusive.
     */
    fun getPlacedAdsInRange(startIndex: Int, startInclusive: Boolean, endIndex: Int, endInclusive: Boolean): Map<Int, AdManager2.PlacedAd> {
        return getPlacedAds().subMap(startIndex, startInclusive, endIndex, endInclusive)
    }

    /**
     * Clearing cachedAd here stops maybeFetchAd from offering an ad that has already been counted
     * a second time.
     */
    fun advanceAdCount() {
        adCount++
        cachedAd = null
    }
    
    /**
     * Creates five false flags the first time an ad is seen and returns that same array
     * afterwards. Writes by callers therefore persist until resetWebViewAds clears the map.
     */
    fun getImpressionFlags(ad: Ad): BooleanArray {
        var flags = impressionFlags[ad]
        if (flags == null) {
            flags = booleanArrayOf(false, false, false, false, false)
            impressionFlags[ad] = flags
        }

        return flags
    }

    /** The quartile flags a video ad's player marks as it fires them (the same array as [getImpressionFlags]). */
    fun getFiredQuartileMetrics(ad: Ad): BooleanArray = getImpressionFlags(ad)

    /**
     * Tears down a placed ad that fails brand safety: removes its floater, recycles its view, then
     * loads either the attached backup ad or the same ad turned into a no-ad. Either load goes
     * through subscribeAds, which disposes any fetch already in flight. Afterwards an analytics
     * event records which replacement method was used.
     */
    fun replaceBrandUnsafeAd(adHolder: AdManager2.PlacedAd, section: Section, floatingViewCoordinator: FloaterManager) {
        floatingViewCoordinator.removeFloater(adHolder.ad.position)

        AdViewRecycler.recycle(adHolder)

        var method: String
        // Try to use the backup ad from flint first. If it's not present, then replace with a no-ad.
        val backupAd: Ad? = adHolder.backupAd
        if (backupAd != null) {
            // Closes placement until the replacement emits; a replacement that takes the plain
            // path in subscribeAds reopens it.
            canPlaceAd = false
            AdManager2.log.debug("> Replacing it with the Flint backup Ad")
            backupAd.impressionReason = "brand_safety_flint_ad"
            method = "brand_safety_flint_ad"
            // The replacement loads with marker and index 0 and no neighboring URLs, and it passes
            // no brand-safety keys.
            val observable = AdLoaderHelper.loadSingleAd(listOf(backupAd),
                    0,
                    0,
                    fromBriefing,
                    shouldShowPersistentVideo,
                    true,
                    adQueryConfig,
                    emptyList(),
                    section,
                    null,
                    adCount + 1,
                    null)
            subscribeAds(observable, section, floatingViewCoordinator = floatingViewCoordinator)
        } else {
            canPlaceAd = false
            AdManager2.log.debug("> Replacing it with a no-ad")
            val ad = adHolder.ad
            ad.impressionReason = "brand_safety_dropped"
            method = "brand_safety_dropped"
            // The original Ad object is converted in place, with its item cleared.
            ad.ad_type = "no-ad"
            ad.item = null
            val observable = AdLoaderHelper.loadSingleAd(listOf(ad),
                    0,
                    0,
                    fromBriefing,
                    shouldShowPersistentVideo,
                    true,
                    adQueryConfig,
                    emptyList(),
                    section,
                    null,
                    adCount + 1,
                    null)
            subscribeAds(observable, section, floatingViewCoordinator = floatingViewCoordinator)
        }

        val bundle = Bundle()
        // This reads adHolder.ad after the branch above has run. In the no-ad case the item has
        // just been cleared, so content_type is logged as the empty string.
        bundle.putString("content", adHolder.ad.sub_type)
        bundle.putString("content_type", adHolder.ad.item?.type ?: "")
        bundle.putString("method", method)
        FlipboardManager.instance.analyticsClient.logEvent("brand_safety_ad_dropped", bundle)
    }

    /**
     * Returns the indices of WebView-backed ads placed strictly before both the first visible item
     * and the last placed index. Example: ads at 3, 8 and 15 with first visible 10 give min(10,
     * 15) = 10, so headMap(10) yields 3 and 8, which are then filtered down to the WebView ads
     * among them.
     */
    fun getWebViewAdIndices(currentFirstVisibleItemIndex: Int): Set<Int> {
        var maxAdvancedInde = getLastPlacedIndex()
        if (maxAdvancedInde < 0) {
            return emptySet()
        }

        maxAdvancedInde = minOf(currentFirstVisibleItemIndex, maxAdvancedInde)
        val activeAds = getPlacedAds().headMap(maxAdvancedInde, false)
                .filter { it.value.ad.item?.isAdWithWebView == true }
        return if (activeAds.isEmpty()) {
            emptySet()
        } else {
            activeAds.keys
        }
    }

    /**
     * Recycles the placed ads that render through a WebView and resets the ad count, impression flags and
     * placement state.
     */
    fun resetWebViewAds() {
        adCount = 0

        // The WebView ads are copied into a list first, so the recycling loop does not iterate the
        // map's live value view.
        val webViewAds = getPlacedAds().values.filter { it.ad.item?.isAdWithWebView == true }
        for (webViewAd in webViewAds) {
            AdViewRecycler.recycle(webViewAd)
        }
        impressionFlags.clear()
        canPlaceAd = true
    }

    /**
     * Entry point called as the feed advances. Each early return leaves the state unchanged, so
     * the next call simply tries again.
     */
    fun maybeFetchAd(
            section: Section,
            adQueryFeedId: String,
            marker: Int,
            toIndex: Int,
            lastShownAdIndex: Int,
            itemCountSinceLastAd: Int,
            skipVideo: Boolean,
            floatingViewCoordinator: FloaterManager,
            getNeighboringUrls: (() -> List<String>?)?,
            brandSafetyArticleListProvider: (() -> BrandSafetyTargeting?)?
    ) {
        // No ads are fetched on the device class flagged by isSamsungSmallScreen.
        if (FlipboardManager.instance.isSamsungSmallScreen()) {
            return
        }

        val adRequestInFlight = adDisposable != null
        // An ad placed beyond the last shown ad is still ahead of the reader. Example: last placed
        // at 12 with lastShownAdIndex 7 means no new fetch.
        val hasUnplacedAds = getLastPlacedIndex() > lastShownAdIndex
        if (!canPlaceAd || adRequestInFlight || hasUnplacedAds || isAtAdLimit) {
            return
        }

        // maybe fetch the next ad
        cachedAd?.let { tryToPlaceAd(it); return } // immediately place precached ad

        val adPacing = getAdPacing(section.remoteId)
        val adPrep = AdHelper.getAdPrepNgl()
        val log = AdManager2.log
        val tag: String = if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name
        if (!fromBriefing) {
            // outside of the briefing, honor ad pacing and ad prep
            val minItemCount = if (adPrep != -1) (adPacing - adPrep).coerceIn(0, adPacing) else 0
            if (log.isEnabled) {
                Log.d(tag, "Ad prep = $adPrep, Ad pacing = $adPacing, items shown since last ad = $itemCountSinceLastAd")
            }
            if (itemCountSinceLastAd < minItemCount) {
                return
            }
        }

        var brandSafetyTargetingKeys: BrandSafetyTargeting? = null
        if (AdHelper.isBrandSafetyEnabled(fromBriefing)) {
            // With brand safety enabled, the fetch is skipped when there is no provider or it
            // returns null.
            val result = brandSafetyArticleListProvider?.invoke() ?: return // get tags
            brandSafetyTargetingKeys = result
            if (log.isEnabled) {
                Log.d(tag, "Brand Safety tags " + result.tags +
                        ", Keywords: " + result.keywords +
                        ", Adjacent topics: " + result.adjacentTopics +
                        ", Content Urls: " + result.contentUrls)
            }
        }

        val neighboringUrls = getNeighboringUrls?.invoke() ?: emptyList()
        log.debug("[Neighboring URLs] " + neighboringUrls.joinToString())
        if (AppPreferences.sharedPreferences.getBoolean("pref_key_enable_ad_fetch_toast", false)) {
            val message = if (fromBriefing) "Fetching next ad" else "Fetching next ad after $itemCountSinceLastAd items since last ad, Ad Prep=$adPrep Ad Pacing=$adPacing"
            DialogHelper.showToast(activity, message)
        }

        // Captured before the request so the Flint path can stamp each returned ad with its
        // loading time.
        val adLoadRequestStartTime: Long = System.currentTimeMillis()
        val adLoadObservable =
                // a direct DFP request when it is enabled in the preferences
                when {
                    // The direct path builds a synthetic native ad with a dfp-redirect item, with
                    // both pacing minimums set to the current pacing.
                    AppPreferences.sharedPreferences.getBoolean("pref_key_enable_dfp_direct_request", false) -> {
                        if (log.isEnabled) {
                            Log.d(tag, "Requesting an Ad from DFP")
                        }
                        val ad = Ad()
                        ad.ad_type = "native"
                        ad.sub_type = "dfp_redirect"
                        val item = FeedItem()
                        item.type = "dfp-redirect"
                        ad.item = item
                        ad.min_items_before_shown = adPacing
                        ad.min_pages_before_shown = adPacing
                        AdLoaderHelper.loadSingleAd(listOf(ad),
                                marker,
                                toIndex,
                                fromBriefing,
                                shouldShowPersistentVideo,
                                true,
                                adQueryConfig,
                                neighboringUrls,
                                section,
                                null,
                                adCount + 1,
                                brandSafetyTargetingKeys)
                    }
                    else -> {
                        if (log.isEnabled) {
                            Log.d(tag, "Requesting an Ad from Flint")
                        }
                        // Otherwise, use Flint.
                        subscribeOnIo(FlintAds.fetchAdWithParams(adQueryFeedId,
                                null,
                                null,
                                0,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                fromBriefing,
                                true,
                                AdHelper.buildAdTargeting(true,
                                        fromBriefing,
                                        adCount + 1,
                                        shouldShowPersistentVideo,
                                        section.meta.adHints?.let { AdLoaderHelper.findDfpUnit(it) },
                                        brandSafetyTargetingKeys),
                                shouldShowPersistentVideo))
                                .doOnNext {
                                    val ads = it.ads
                                    if (ads == null || ads.isEmpty()) {
                                        // An empty result is thrown as an error, so the stream
                                        // ends without anything reaching placement.
                                        throw RuntimeException("No ads in result object")
                                    }
                                }
                                .map { it.ads }
                                .flatMap(Function<List<Ad>, Observable<AdManager2.PlacedAd>> { ads ->
                                    // set loading time
                                    for (ad in ads) {
                                        ad.loadingTime = System.currentTimeMillis() - adLoadRequestStartTime
                                    }
                                    // When the result contains a dfp_redirect ad with an flcpm
                                    // value, the whole list goes to loadNetworkAds with no
                                    // neighboring URLs. Otherwise loadSingleAd is used and the
                                    // neighboring URLs are passed along.
                                    val ad = ads.firstOrNull { it.sub_type == "dfp_redirect" }

                                    if (ad?.flcpm != null) {
                                        AdLoaderHelper.loadNetworkAds(ads,
                                                marker,
                                                toIndex,
                                                fromBriefing,
                                                shouldShowPersistentVideo,
                                                true,
                                                adQueryConfig,
                                                emptyList(),
                                                section,
                                                null,
                                                adCount + 1,
                                                brandSafetyTargetingKeys)
                                    } else {
                                        AdLoaderHelper.loadSingleAd(ads,
                                                marker,
                                                toIndex,
                                                fromBriefing,
                                                shouldShowPersistentVideo,
                                                true,
                                                adQueryConfig,
                                                neighboringUrls,
                                                section,
                                                null,
                                                adCount + 1,
                                                brandSafetyTargetingKeys)
                                    }
                                })
                    }
                }
        // toIndex becomes startAtIndex in subscribeAds.
        subscribeAds(adLoadObservable, section, toIndex, skipVideo, floatingViewCoordinator)
    }

    /**
     * Runs a load observable through three steps: optional MRAID preparation, view preparation on
     * the main thread by ad kind, and finally caching plus tryToPlaceAd. Each emitted ad goes
     * through all three.
     */
    private fun subscribeAds(adsObservable: Observable<AdManager2.PlacedAd>,
                             section: Section,
                             startAtIndex: Int = 0,
                             skipVideo: Boolean = false,
                             floatingViewCoordinator: FloaterManager) {
        val adPacing = getAdPacing(section.remoteId)

        // Disposing the previous chain runs its doFinally, which clears adDisposable; the new
        // subscription is assigned only after that.
        adDisposable?.dispose()
        adDisposable = adsObservable
                .flatMap(Function<AdManager2.PlacedAd, ObservableSource<AdManager2.PlacedAd>> { adHolder ->
                    val ad = adHolder.ad
                    // A valid standard MRAID ad is emitted only after its container view reports
                    // that it has loaded. If that takes longer than the configured briefing MRAID
                    // timeout, the error path reports the ad as UNPLACED and records the
                    // exception.
                    if (ad.ad_type == "standard" && ad.item?.isMraidAd == true && ad.isValid) {
                        val mraidAdContainer = subscribeOnMainThread(Observable.create(ObservableOnSubscribe<AdManager2.PlacedAd> { emitter ->
                            val mraidView = MraidAdContainerView(activity,
                                    if (fromBriefing) null else DimensionUtils.dpToPx(startAtIndex, activity))
                            mraidView.onMraidViewLoaded = {
                                emitter.onNext(adHolder)
                                emitter.onComplete()
                            }
                            mraidView.setAd(ad.item)
                            adHolder.mraidView = mraidView
                        }))
                        return@Function mraidAdContainer.timeout(FlipboardSettings.config.briefingMraidAdsTimeoutSeconds.toLong(),
                                TimeUnit.SECONDS)
                                .doOnError(fun(e: Throwable) {
                                    trackImpression(ad, ad.impression_tracking_urls, AdManager2.AdEvent2.UNPLACED)
                                    recordExceptionWithDefaults(e)
                                })
                    }

                    Observable.just(adHolder)
                })
                .observeOnMainThread()
                .flatMap { adHolder ->
                    val item = adHolder.ad.item
                    val adNative = item?.dfpUnifiedNativeAd

                    val referredItem = item?.refersTo

                    // A VAST ad gets a player view and a floater unless video is skipped or
                    // persistent video is not supported. Placement stays closed while it is shown.
                    if (adHolder.ad.isVast &&
                            isDfpPersistentVideoSupported &&
                            !skipVideo) {
                        canPlaceAd = false
                        Observable.create(ObservableOnSubscribe<AdManager2.PlacedAd> { emitter ->
                            val adView: VastAdView = VastAdView(activity, if (fromBriefing) R.layout.card_item_persistent_vast else R.layout.card_item_vast)
                            adView.bind(this@AdManager, section, adHolder.ad, true)
                            adHolder.adView = adView

                            // An already laid-out view is emitted at once. Otherwise the ad is
                            // emitted on the first layout pass and the listener removes itself, so
                            // it fires only once.
                            if (ViewCompat.isLaidOut(adView) &&
                                    !adView.isLayoutRequested) {
                                emitter.onNext(adHolder)
                                emitter.onComplete()
                            } else {
                                adView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                    override fun onLayoutChange(
                                            view: View, left: Int, top: Int, right: Int,
                                            bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                                    ) {
                                        view.removeOnLayoutChangeListener(this)
                                        emitter.onNext(adHolder)
                                        emitter.onComplete()
                                    }
                                })
                            }

                            // The floater is added after the listener is attached, so the layout
                            // that follows its attachment triggers the emission.
                            floatingViewCoordinator.addFloater(adView, adHolder.ad.position)
                        })
                    } else if (adHolder.ad.isDfpPersistentVideo && referredItem != null &&
                            isBriefingDfpPersistentVideoEnabled &&
                            !skipVideo) {
                        canPlaceAd = false
                        Observable.create<AdManager2.PlacedAd> { emitter ->
                            val padding = activity.resources.getDimensionPixelSize(R.dimen.native_ad_vertical_padding)
                            val layoutId = if (fromBriefing) R.layout.card_item_persistent_native_ad_video else R.layout.card_item_native_ad_video
                            val targetWidth = if (fromBriefing) null else DimensionUtils.dpToPx(startAtIndex, activity)
                            val adViewFactory = NativeAdItemView.Factory.create(activity, layoutId, /* ad = */true, /* grid = */false, targetWidth)
                            val nativeAdWrapper = adViewFactory.wrapInNativeAdView()
                            // Vertical padding is applied only outside the briefing.
                            if (!fromBriefing) {
                                nativeAdWrapper.setPadding(nativeAdWrapper.paddingLeft,
                                        padding,
                                        nativeAdWrapper.paddingRight,
                                        padding)
                            }
                            adNative?.let { nativeAdWrapper.setNativeAd(it) }
                            adViewFactory.bindItem(item, section)
                            adViewFactory.setOnClickListener {
                                AdManager2.logAdClick(referredItem.clickValue,
                                        referredItem.clickTrackingUrls,
                                        referredItem.flintAd,
                                        true)
                            }
                            // Logs the impression when the video session begins, unless one is
                            // already logged. It also restarts the frequency-cap window that
                            // shouldShowPersistentVideo checks.
                            adViewFactory.onSessionBegun = {
                                if (!adHolder.ad.impressionLogged) {
                                    markPersistentVideoSeen()

                                    referredItem.flintAd?.let { flintAd ->
                                        trackImpression(flintAd, flintAd.impression_tracking_urls, AdManager2.AdEvent2.IMPRESSION, null, null)
                                    }
                                }
                            }
                            val floaterHost = adViewFactory.asFloaterHost()
                            adHolder.adView = floaterHost
                            val nativeAdView = floaterHost.getView()
                            if (ViewCompat.isLaidOut(nativeAdView) && !nativeAdView.isLayoutRequested) {
                                emitter.onNext(adHolder)
                                emitter.onComplete()
                            } else {
                                nativeAdView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                    override fun onLayoutChange(
                                            view: View, left: Int, top: Int, right: Int,
                                            bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                                    ) {
                                        view.removeOnLayoutChangeListener(this)
                                        emitter.onNext(adHolder)
                                        emitter.onComplete()
                                    }
                                })
                            }

                            floatingViewCoordinator.addFloater(floaterHost, adHolder.ad.position)
                            // Dismissing the floater reopens placement, which is the only way this
                            // branch sets canPlaceAd back to true.
                            floatingViewCoordinator.onDismiss = { resetCanPlaceAd() }
                        }
                    } else {
                        // Any other ad reopens placement and passes through unchanged.
                        canPlaceAd = true
                        Observable.just(adHolder)
                    }
                }
                .doOnNext(Consumer { adHolder ->
                    adHolder.ad.apply {
                        // Every emitted ad takes the current pacing as its minimum item and page
                        // spacing.
                        min_items_before_shown = adPacing
                        min_pages_before_shown = adPacing
                    }
                    cachedAd = adHolder
                    // try to show this ad
                    tryToPlaceAd(adHolder)
                })
                .doFinally { adDisposable = null }
                .subscribeWith(ResultSubscriber())
    }

    /**
     * Does nothing for an ad whose impression is already logged. Otherwise it logs the given event
     * through AdManager2 and asks the optional session to record an impression on the UI thread.
     */
    fun trackImpression(ad: Ad,
                        impressionTrackingUrls: List<String>?,
                        event: AdManager2.AdEvent2,
                        session: AdCallback? = null,
                        view: View? = null) {
        if (!ad.impressionLogged) {
            AdManager2.logImpression(ad.impressionValue, event, impressionTrackingUrls, fromBriefing, ad, view)
            FlipboardManager.instance.runOnUiThread { session?.recordImpression() }
        }
    }

    /**
     * Pacing is looked up with the current adCount, so it can change as more ads are counted.
     */
    fun getAdPacing(sectionId: String): Int {
        return AdManager2.adPacingFor(sectionId, adCount, true, false)
    }

    /**
     * Disposing the in-flight load also runs its doFinally, which clears adDisposable.
     */
    fun reset() {
        resetWebViewAds()
        adDisposable?.dispose()
    }

    /**
     * Must run on the UI thread. It drops the cached ad and every ad placed after
     * lastItemShownPosition, recycles their views, reports each dropped ad as UNPLACED and returns
     * the removed indices in ascending order. Example: ads at 4, 9 and 14 with position 9 remove
     * only 14.
     */
    fun discardUnseenAds(lastItemShownPosition: Int): Set<Int> {
        ShareHelper.assertUiThread("AdManager:discardUnseenAds")
        val adIndices: MutableSet<Int> = LinkedHashSet()

        val ads = ArrayList<AdManager2.PlacedAd>()
        if (cachedAd != null) {
            ads.add(cachedAd!!)
        }
        cachedAd = null

        val sortedMapTail = getPlacedAds().tailMap(lastItemShownPosition, false)
        for ((index, ad) in sortedMapTail) {
            adIndices.add(index)
            ads.add(ad)
            AdViewRecycler.recycle(ad)
        }
        // Clearing the tailMap view removes those entries from the map that getPlacedAds returned.
        sortedMapTail.clear()

        for (ad in ads) {
            trackImpression(ad.ad, ad.ad.impression_tracking_urls, AdManager2.AdEvent2.UNPLACED)
        }

        return adIndices
    }

    companion object {
        /**
         * Read from config on every access, so it can change during a session.
         */
        val isBriefingDfpPersistentVideoEnabled: Boolean
            get() = FlipboardSettings.config.enableBriefingDfpPersistentVideoAds

        /**
         * Read from remote config on every access.
         */
        val isDfpPersistentVideoSupported: Boolean
            get() = RemoteConfigFlags.isBriefingPersistentVideoAdsEnabled

        /** Video ads may play in the feed when persistent video ads are supported (remote config). */
        @JvmStatic
        fun isVideoAdsEnabled(): Boolean = isDfpPersistentVideoSupported

        /**
         * Stamps the current time as the last persistent video seen; shouldShowPersistentVideo
         * measures its cooldown from this value.
         */
        fun markPersistentVideoSeen() {
            AppPreferences.sharedPreferences.edit {
                putLong("last_persistent_video_ad_seen", System.currentTimeMillis())
            }
        }

        /** A persistent video ad was seen before its impression was logged: its frequency-cap window starts now. */
        fun reportPendingImpression() = markPersistentVideoSeen()

        /**
         * Removing the timestamp makes the next shouldShowPersistentVideo check measure from 0.
         */
        fun clearPersistentVideoSeen() {
            AppPreferences.sharedPreferences.edit { remove("last_persistent_video_ad_seen") }
        }
    }
}
