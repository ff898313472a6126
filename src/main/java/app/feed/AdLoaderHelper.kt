/*
 * Loads one ad for a feed slot and turns the result into a PlacedAd that can be placed in the
 * feed. Callers enter through loadNetworkAds or loadSingleAd, which chain per-ad attempts. Each
 * attempt reads the advertising-id state on an IO thread, then resolveAdEntry picks a path by ad
 * type on the main thread: a banner-only request, a unified Ad Manager request (optionally
 * preceded by Amazon TAM bids), or an ad that is already complete. The unified request registers
 * one callback per format on a single AdLoader.Builder; whichever callback fires fills the shared
 * PlacedAd and ends a serialized PublishSubject that callers watch under a timeout. Failures move
 * on to the next ad and finally to a "no-ad" holder.
 */
package app.feed

import ads.AdQueryConfig
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import app.util.isNotNullOrEmpty
import app.util.observeOnComputation
import app.util.observeOnIo
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargeting
import flipboard.gui.section.item.AdTileView
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.BrandSafetyKeys
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.AdManager2.PlacedAd
import flipboard.service.AdManager2.log
import flipboard.service.AdOverrideSettings
import flipboard.service.FlipboardSettings
import flipboard.service.FlintAds
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import app.bridge.CcpaConsent
import app.feed.ShareHelper.assertUiThread
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import rx.ResultSubscriber
import rx.ResultValue
import io.reactivex.rxjava3.subjects.PublishSubject as ResultSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Declares no properties, so each request keeps its state in the Ad, PlacedAd and subject objects
 * that its functions pass to each other.
 */
object AdLoaderHelper {


    /**
     * Requests a banner-only ad through an AdManagerAdView. resolveAdEntry uses it for standard
     * MRAID-ADX items, and loadDfpUnifiedAd falls back to it when the app version is below the
     * native minimum. The returned observable emits the filled holder once and completes. It
     * errors on a load failure, or once dfpMraidAdsTimeoutSeconds pass without a callback.
     */
    @JvmStatic
    fun loadDfpMraidAd(adHolder: PlacedAd, section: Section?, fromBriefing: Boolean, neighboringUrls: List<String>,
                       supportedAdSizes: List<DfpAdSize>?, targetingKeyValues: Map<String, Any>?)
            : Observable<PlacedAd> {
        // The ad view and its listener are created and driven here, so the call must run on the UI
        // thread; getSingleAdObservable switches to the main thread before reaching this path.
        assertUiThread("NativeAdHelper:handleDfpMraidAd")

        log.d { "[ Loading DFP banner ad... ]" }

        // When a debug override is set, it replaces the unit id on the item itself, so the logging
        // below and the view both see the override.
        val unitId = AdOverrideSettings.gamUnitIdOverride
        if (unitId != null) {
            adHolder.ad.item.dfp_unit_id = unitId
        }

        log.d {
            "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, " +
                    "Banner ad sizes: ${supportedAdSizes?.joinToString { "${it.width}x${it.height}" }}"
        }

        // toSerialized lets the listener callbacks and the timeout emit into one subject without
        // overlapping calls. A PublishSubject delivers only to observers that are subscribed when
        // it emits.
        val adObservable = ResultSubject.create<PlacedAd>().toSerialized()

        // isNotNullOrEmpty covers both null and an empty list; either case means no banner size
        // fits the page, so no request is sent.
        if (supportedAdSizes.isNotNullOrEmpty()) {
            val publisherAdView = AdManagerAdView(FlipboardManager.instance.context)
            val adUnitId = adHolder.ad.item.dfp_unit_id
            if (adUnitId != null) {
                publisherAdView.setAdUnitId(adUnitId)
            }
            // Each DfpAdSize becomes an AdSize with the same width and height, and the view may be
            // filled with any of them.
            supportedAdSizes?.let { adSizes ->
                publisherAdView.setAdSizes(*adSizes.map { AdSize(it.width, it.height) }.toTypedArray())
            }
            // Load time is measured from here and added to ad.loadingTime rather than assigned, so
            // time spent earlier, such as waiting for TAM bids, is kept.
            val loadStartTimestamp = System.currentTimeMillis()
            publisherAdView.adListener = object : AdListener() {

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val errorCode = adError.code
                    log.d { "DFP banner ad failed to load ($errorCode)" }
                    adHolder.ad.loadingTime += (System.currentTimeMillis() - loadStartTimestamp)

                    // The error is pushed only while the subject has a subscriber.
                    if (adObservable.hasObservers()) {
                        adObservable.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                    }
                }

                override fun onAdLoaded() {
                    log.d { "DFP banner ad loaded, ad size: ${publisherAdView.adSize}" }
                    adHolder.ad.loadingTime += (System.currentTimeMillis() - loadStartTimestamp)
                    // Stores the class name of the adapter that served the ad, or an empty string
                    // when there is no response info.
                    adHolder.ad.mediationAdapterClassName = publisherAdView.responseInfo?.mediationAdapterClassName ?: ""

                    // Records the size actually served, passed height first as getBannerSizes does
                    // (its 300x250 entry is DfpAdSize(250, 300)); a missing adSize gives 0 and 0.
                    adHolder.ad.item.dfp_ad_sizes = listOf(
                            DfpAdSize(publisherAdView.adSize?.height ?: 0, publisherAdView.adSize?.width ?: 0))

                    // The holder is retyped as a standard "mraid-adx" item, whatever type the
                    // server sent.
                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.type = "mraid-adx"
                    // The loaded view is wrapped in an AdTileView bound to the item, and that tile
                    // becomes the holder's view.
                    val dfpAdTileView = AdTileView(FlipboardManager.instance.context)
                    dfpAdTileView.fromBriefing = fromBriefing
                    dfpAdTileView.publisherAdView = publisherAdView
                    dfpAdTileView.bind(null, section, adHolder.ad.item)
                    adHolder.view = dfpAdTileView

                    // attachHolder must run after the item is final, because it may replace
                    // holder.ad.item with a wrapper.
                    attachHolder(adHolder)

                    // onNext followed by onComplete, so the subject emits at most this one holder.
                    adObservable.onNext(adHolder)
                    adObservable.onComplete()
                }

                // Opening the ad counts as a click: the item's click value, tracking URLs and
                // flint ad are logged through AdManager2.
                override fun onAdOpened() {
                    super.onAdOpened()
                    adHolder.ad.item?.let {
                        AdManager2.logAdClick(it.clickValue, it.clickTrackingUrls, it.flintAd, fromBriefing)
                    }
                }
            }

            // The banner view is loaded with the targeting request.
            publisherAdView.loadAd(loadDfpTargeting(neighboringUrls, targetingKeyValues))

        } else {
            // Reached when supportedAdSizes is null or empty. The exception is always recorded. It
            // reaches the subject only if the subject already has an observer, which it cannot
            // have before this method returns, so subscribers end through the timeout instead.
            val exception = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            recordExceptionWithDefaults(exception)
            if (adObservable.hasObservers()) {
                adObservable.onError(exception)
            }
        }
        // Uses the same config value as loadDfpUnifiedAd. For example, a value of 5 raises a
        // TimeoutException five seconds after subscription if no callback has ended the subject.
        val timeoutSeconds = FlipboardSettings.config.dfpMraidAdsTimeoutSeconds.toLong()
        // doOnError sees every error, but logMraidTimeout records only TimeoutException; load
        // failures pass through here without being recorded.
        return adObservable.timeout(timeoutSeconds, TimeUnit.SECONDS).doOnError { logMraidTimeout(timeoutSeconds, it) }
    }

    /**
     * Records timeouts only, with the configured seconds in the message; any other throwable is
     * ignored.
     */
    private fun logMraidTimeout(timeoutSeconds: Long, throwable: Throwable) {
        if (throwable is TimeoutException) {
            recordException(throwable, "DFP request timed out after $timeoutSeconds seconds")
        }
    }

    /**
     * Places a single ad. The first "dfp_redirect" ad drives the request, and the first ad of any
     * other sub_type is offered as the header-bidding (flint) winner. fallbackNoAd turns any error
     * into a "no-ad" holder.
     */
    @JvmStatic
    fun loadSingleAd(ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
                     canPlaceVideoAd: Boolean, isScrolling: Boolean, adQueryConfig: AdQueryConfig,
                     neighboringUrls: List<String>, section: Section? = null, flipmagItem: FeedItem? = null,
                     adPosition: Int = -1, brandSafetyTargetingKeys: BrandSafetyTargeting? = null): Observable<PlacedAd> {
        // With ads [A (sub_type "dfp_redirect"), B (sub_type null)], adItem is A and flintWinAd is
        // B. With only B, adItem becomes a fresh Ad marked "no-ad", and B is still passed on as
        // the winner.
        val flintWinAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        val adItem = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply { ad_type = "no-ad" }
        return getSingleAdObservable(adItem, pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd,
                isScrolling, adQueryConfig, neighboringUrls, section, flipmagItem, true, isAmazonTamEnabled(fromBriefing), adPosition, flintWinAd, brandSafetyTargetingKeys)
                .onErrorReturn { fallbackNoAd(ads, it) }
                .observeOnComputation()
    }

    /**
     * Marks the first ad of the list "no-ad" in place and wraps it; the throwable is not used. An
     * empty list makes first() throw NoSuchElementException.
     */
    private fun fallbackNoAd(ads: List<Ad>, throwable: Throwable): PlacedAd {
        val firstAd = ads.first()
        firstAd.ad_type = "no-ad"
        return PlacedAd(firstAd)
    }

    /**
     * Load network ad items, falling back to the next ad of the list when one fails to load.
     * @param ads A list of ads from server
     * @param pageWidthDp width in dp used to determine which ad sizes can be used
     * @param pageHeightDp height in dp used to determine which ad sizes can be used
     * @param fromBriefing true if we are parsing ads from briefing, false otherwise
     * @param canPlaceVideoAd true if we are allowing ad of type=vast
     * @param adQueryConfig enables loading MREC, 300x600 and full screen (1x1) ad sizes and promoted collections
     */
    @JvmStatic
    fun loadNetworkAds(ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean,
                       canPlaceVideoAd: Boolean, isScrolling: Boolean, adQueryConfig: AdQueryConfig,
                       neighboringUrls: List<String>, section: Section? = null, flipmagItem: FeedItem? = null,
                       adPosition: Int = -1, brandSafetyTargetingKeys: BrandSafetyTargeting? = null): Observable<PlacedAd> {

        // When the open measurement SDK is disabled in config, verification scripts and the
        // pre-embedded flag are cleared on every ad before any request. This changes the caller's
        // Ad objects.
        if (FlipboardSettings.config.disableOpenMeasurementSDK) {
            ads.forEach { t ->
                t.vendor_verification_scripts = null
                t.opensdk_preembedded = false
            }
        }

        // The TAM flag is read once and shared by every attempt in the chain.
        val enableTAM = isAmazonTamEnabled(fromBriefing)

        // ads[0] requires a non-empty list. Every attempt on this path gets flintWinAd null, so
        // this path has no header-bidding fallback.
        var networkAdObservable = getSingleAdObservable(ads[0], pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling,
                adQueryConfig, neighboringUrls, section, flipmagItem, true, enableTAM, adPosition, null, brandSafetyTargetingKeys)

        // Builds a fallback chain. For ads [A, B, C] the result is
        // A.onErrorResumeNext(B).onErrorResumeNext(C), so B is subscribed only if A errors (a
        // timeout included), and C only if B errors too. getSingleAdObservable does its work only
        // on subscription, so later ads cost nothing when an earlier one fills.
        for (i in 1 until ads.size) {
            val nextObservable: Observable<PlacedAd> = getSingleAdObservable(ads[i], pageWidthDp,
                    pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig, neighboringUrls, section, flipmagItem, true, enableTAM, adPosition, null,
                    brandSafetyTargetingKeys)

            // nextObservableOnError ignores the throwable and returns the next attempt.
            networkAdObservable = networkAdObservable.onErrorResumeNext { throwable -> nextObservableOnError(nextObservable, throwable) }
        }

        // If every ad fails, the first ad becomes a "no-ad" holder; observeOnComputation moves
        // delivery off the main thread.
        return networkAdObservable.onErrorReturn { throwable -> noAdFallback(ads, throwable) }.observeOnComputation()
    }

    /**
     * Registers the FSA custom format id on the unified loader; loadDfpUnifiedAd adds it only when
     * the 1x1 size is requested.
     */
    private fun addFsaCustomTemplate(builder: AdLoader.Builder, adHolder: PlacedAd,
                                     adObservable: Subject<PlacedAd>): AdLoader.Builder {
        return builder.forCustomFormatAd("11865507", { nativeCustomTemplateAd ->
            onFsaTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
        }, { nativeCustomTemplateAd, clickLabel ->
            onTemplateClick(nativeCustomTemplateAd, clickLabel)
        })
    }

    private fun nextObservableOnError(nextObservable: Observable<PlacedAd>, throwable: Throwable): Observable<PlacedAd> {
        return nextObservable
    }

    /**
     * Fills the holder from the FSA template. The holder gets a standard type and a 1x1 "mraid"
     * item that carries the template and the script text asset. attachHolder then runs, and the
     * holder is emitted and completed.
     */
    private fun onFsaTemplateLoaded(adHolder: PlacedAd, adObservable: Subject<PlacedAd>,
                                    nativeCustomTemplateAd: NativeCustomFormatAd) {
        log.d { "DFP unified request FSA custom template ad loaded" }
        // cleanValue turns "_" or blank text into null, so a line item that is not set stays null.
        val lineItemId: String? = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.cleanValue()
        val ad = adHolder.ad
        ad.ad_type = "standard"
        ad.lineItemId = lineItemId
        ad.item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        ad.item.script = nativeCustomTemplateAd.getText("CeltraTag").toString()
        // A brand_safety value of exactly "1" sets isBrandSafetyAd; any other value, or a missing
        // asset, gives false.
        ad.item.isBrandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"
        ad.item.type = "mraid"
        ad.item.size = DfpAdSize(1, 1)

        attachHolder(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Works like fallbackNoAd: marks the first ad "no-ad" in place and wraps it, and throws
     * NoSuchElementException for an empty list.
     */
    private fun noAdFallback(ads: List<Ad>, throwable: Throwable): PlacedAd {
        val firstAd = ads.first()
        firstAd.ad_type = "no-ad"
        return PlacedAd(firstAd)
    }

    /**
     * Template clicks are only logged here.
     */
    private fun onTemplateClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        log.d { "DFP tap on custom template, label: $clickLabel" }
    }

    /**
     * Builds one Ad Manager request that any format registered on the builder can fill: native,
     * custom template, promoted storyboard or collection, FSA, header bidding or banner. The
     * callback that fires fills the holder and ends the subject. On a failed load, flintWinAd is
     * emitted when one is given. The returned observable is bounded by dfpMraidAdsTimeoutSeconds.
     */
    @JvmStatic
    fun loadDfpUnifiedAd(adHolder: PlacedAd, section: Section?, fromBriefing: Boolean, pageWidthDp: Int, pageHeightDp: Int,
                         neighboringUrls: List<String>, supportedAdSizes: List<DfpAdSize>? = null,
                         targetingKeyValues: Map<String, Any>? = null, enablePromotedCollection: Boolean = false,
                         flintWinAd: Ad? = null, canOverrideDfpUnitId: Boolean = true): Observable<PlacedAd> {
        val settings = FlipboardSettings.config
        // Briefing and feed use separate minimum versions; below the native minimum, only a banner
        // request is made.
        val minAppVersionNative = if (fromBriefing) settings.dfpMinAppVersionNativeBriefing else settings.dfpMinAppVersionNative

        if (!AdHelper.isAdVersionSupported(minAppVersionNative, fromBriefing)) {
            return loadDfpMraidAd(adHolder, section, fromBriefing, neighboringUrls, supportedAdSizes, targetingKeyValues)
        }
        log.d { "[ Loading DFP ad using native + banner unified request ... ]" }
        val adObservable = ResultSubject.create<PlacedAd>().toSerialized()

        // canOverrideDfpUnitId is false for companion requests from loadDfpRedirect, so those keep
        // the unit they were given.
        if (canOverrideDfpUnitId) {
            val unitOverride = AdOverrideSettings.gamUnitIdOverride
            if (unitOverride != null) {
                // The override may list several units separated by commas, spread across ad
                // positions: for "u1,u2,u3" and position 4, 4 % 3 = 1 picks "u2". Kotlin's % keeps
                // the sign of the position, so this index is valid only for a non-negative
                // position.
                val allUnits = unitOverride.split(",")
                adHolder.ad.item.dfp_unit_id = allUnits[adHolder.ad.position % allUnits.size]
            }
        }
        log.d {
            "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, " +
                    "Banner ad sizes: ${supportedAdSizes?.joinToString { "${it.width}x${it.height}" }}"
        }
        val context = FlipboardManager.instance.context
        // The unit id must be non-null here, or !! throws. The native options ask for custom video
        // controls.
        val adLoader = AdLoader.Builder(context, adHolder.ad.item.dfp_unit_id!!).withNativeAdOptions(getNativeAdOptons())
        // Native ads are always registered. Each later add call registers on the same builder, so
        // one request asks for every enabled format at once.
        val unifiedBuilder = addNativeAd(adLoader, adHolder, adObservable)

        // The generic custom template needs its own minimum version, again chosen per briefing or
        // feed.
        if (AdHelper.isAdVersionSupported(FlipboardSettings.config.let { if (fromBriefing) it.dfpMinAppVersionNativeCustomTemplateBriefing else it.dfpMinAppVersionNativeCustomTemplate }, fromBriefing)) {
            addCustomTemplate(unifiedBuilder, adHolder, adObservable)
        }

        // The storyboard version check passes fromBriefing as false whatever the caller's value.
        if (AdHelper.isAdVersionSupported(FlipboardSettings.config.dfpMinAppVersionPromotedStoryboardCustomTemplate, false)) {
            addPromotedStoryboardTemplate(unifiedBuilder, adHolder, adObservable, pageWidthDp, pageHeightDp)
        }

        // Promoted collections need both the caller's flag, taken from adQueryConfig, and the
        // version check.
        if (enablePromotedCollection && AdHelper.isAdVersionSupported(FlipboardSettings.config.dfpMinAppVersionPromotedCollectionCustomTemplate, fromBriefing)) {
            addPromotedCollectionTemplate(unifiedBuilder, adHolder, adObservable, pageWidthDp, pageHeightDp)
        }

        // FSA is requested only when 1x1 is among the banner sizes. For example, [300x250, 1x1]
        // qualifies, while [300x250] alone does not, and a null list never does.
        if (supportedAdSizes?.any { it.width == 1 && it.height == 1 } == true &&
                AdHelper.isAdVersionSupported(FlipboardSettings.config.dfpMinAppVersionFSACustomTemplate, fromBriefing)) {
            addFsaCustomTemplate(unifiedBuilder, adHolder, adObservable)
        }

        // A header-bidding winner adds its own template, so a response in that format emits the
        // winner instead of adHolder.
        if (flintWinAd != null) {
            addHeaderBiddingTemplate(unifiedBuilder, adObservable, flintWinAd)
        }

        // Banner sizes are registered only when a list is given; the native-only branch of
        // resolveAdEntry passes null.
        supportedAdSizes?.let {
            addAdManagerBanner(unifiedBuilder, it, adHolder, section, adObservable, fromBriefing)
        }

        // Starts the load timer shared by the success and failure callbacks below.
        val loadStartTimestamp = System.currentTimeMillis()

        // The listener handles timing, the failure fallback and click logging; the loaded formats
        // are emitted by their own callbacks, not here.
        unifiedBuilder.withAdListener(object : AdListener() {

            // Adds the elapsed time to the ad and, when there is a header-bidding winner, to that
            // winner as well; the winner is then linked to the holder as flintAd.
            override fun onAdLoaded() {
                val loadingTime = System.currentTimeMillis() - loadStartTimestamp
                adHolder.ad.loadingTime += loadingTime
                flintWinAd?.let {
                    it.loadingTime += loadingTime
                    adHolder.flintAd = it
                }
            }

            // On a failure with a header-bidding winner, that winner is emitted as a completed
            // holder instead of an error. Without a winner, the subject errors, so loadNetworkAds
            // can try the next ad.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                val errorCode = adError.code
                log.d { "DFP ad request failed to load, error code ($errorCode)" }
                adHolder.ad.loadingTime += (System.currentTimeMillis() - loadStartTimestamp)
                if (adObservable.hasObservers()) {
                    // Fall back to the Flint ad that won the header bidding, if any
                    flintWinAd?.let {
                        log.d { "We serve Flint ad instead" }
                        val handledAd =
                                PlacedAd(flintWinAd)
                        attachHolder(handledAd)
                        // Only a no-fill failure sets an impression reason, built from the
                        // winner's flcpm: a flcpm of 1.5 gives "GAM_nofill_1.5".
                        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                            flintWinAd.impressionReason = "GAM_nofill_${flintWinAd.flcpm}"
                        }
                        adObservable.onNext(handledAd)
                        adObservable.onComplete()
                    } ?: run {
                        if (adObservable.hasObservers()) {
                            adObservable.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
                        }
                    }
                }
            }

            // Opening an ad counts as a click, logged with the holder's own Ad.
            override fun onAdOpened() {
                adHolder.ad.run {
                    AdManager2.logAdClick(item.clickValue, item.clickTrackingUrls, this, fromBriefing)
                }
            }

            override fun onAdImpression() {}
        }).build()

        // The loader is built from the builder and sent the targeting request.
        unifiedBuilder.build().loadAd(loadDfpTargeting(neighboringUrls, targetingKeyValues))
        // Uses the same config value as loadDfpMraidAd; logUnifiedTimeout records only a
        // TimeoutException.
        val timeoutSeconds = FlipboardSettings.config.dfpMraidAdsTimeoutSeconds.toLong()
        return adObservable.timeout(timeoutSeconds, TimeUnit.SECONDS).doOnError { logUnifiedTimeout(timeoutSeconds, it) }
    }

    /**
     * Registers the header-bidding custom format; its callback emits a holder for flintWinAd, not
     * for the requested ad.
     */
    private fun addHeaderBiddingTemplate(unifiedBuilder: AdLoader.Builder, adObservable: Subject<PlacedAd>, flintWinAd: Ad) = unifiedBuilder.forCustomFormatAd("11863818", { nativeCustomTemplateAd ->
        onHeaderBidTemplateLoaded(flintWinAd, adObservable, nativeCustomTemplateAd)
    }, { nativeCustomTemplateAd, clickLabel -> onHeaderBidTemplateClick(nativeCustomTemplateAd, clickLabel) })

    /**
     * The template is stored on the winner's item, and a new PlacedAd is built around the winner,
     * so the original adHolder stays unfilled on this path.
     */
    private fun onHeaderBidTemplateLoaded(flintWinAd: Ad,
                                          adObservable: Subject<PlacedAd>,
                                          nativeCustomTemplateAd: NativeCustomFormatAd) {
        log.d { "DFP unified request header bidding ad loaded ${nativeCustomTemplateAd.getText("Hide")}" }
        flintWinAd.item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        val handledAd = PlacedAd(flintWinAd)
        attachHolder(handledAd)
        adObservable.onNext(handledAd)
        adObservable.onComplete()
    }

    /**
     * Works like logMraidTimeout: only timeouts are recorded.
     */
    private fun logUnifiedTimeout(timeoutSeconds: Long, throwable: Throwable) {
        if (throwable is TimeoutException) {
            recordException(throwable, "DFP request timed out after $timeoutSeconds seconds")
        }
    }

    private fun onHeaderBidTemplateClick(
            nativeCustomTemplateAd: NativeCustomFormatAd,
            clickLabel: String) {
        log.d { "DFP tap on custom template, label: $clickLabel" }
    }

    /**
     * The TAM switches are disable flags, so each one is negated; briefing and feed have separate
     * switches.
     */
    private fun isAmazonTamEnabled(fromBriefing: Boolean): Boolean {
        return if (fromBriefing) !FlipboardSettings.config.disableAmazonTAMBriefing else !FlipboardSettings.config.disableAmazonTAM
    }

    /**
     * Registers the generic custom native template; a response in that format replaces adHolder's
     * item.
     */
    private fun addCustomTemplate(unifiedBuilder: AdLoader.Builder, adHolder: PlacedAd, adObservable: Subject<PlacedAd>) = unifiedBuilder.forCustomFormatAd("11778778", { nativeCustomTemplateAd ->
        onCustomTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
    }, { nativeCustomTemplateAd, clickLabel -> onCustomTemplateClick(nativeCustomTemplateAd, clickLabel) })

    /**
     * Wraps one Amazon TAM bid request in Observable.create, so the request is sent again on each
     * subscription. Each run emits exactly one map and completes: the bid's custom parameters, or
     * an empty map on failure.
     */
    @JvmStatic
    fun requestAmazonTam(): Observable<Map<String, Any>> {
        return Observable.create { emitter: ObservableEmitter<Map<String, Any>> -> requestAmazonBids(emitter) }
    }

    /**
     * The built item already carries adHolder, so attachHolder is not called here.
     */
    private fun onCustomTemplateLoaded(adHolder: PlacedAd,
                                       adObservable: Subject<PlacedAd>,
                                       nativeCustomTemplateAd: NativeCustomFormatAd) {
        log.d { "DFP unified request custom template ad loaded" }
        val lineItemId: String? = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.cleanValue()
        adHolder.ad.item = buildCustomTemplateItem(nativeCustomTemplateAd, adHolder)
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun requestAmazonBids(emitter: ObservableEmitter<Map<String, Any>>) {
        val dtbAdRequest = DTBAdRequest()
        // The US privacy string is sent as the "us_privacy" target only when CcpaConsent returns
        // one.
        val privacyConsentString = CcpaConsent.getUsPrivacyString()
        if (privacyConsentString != null) {
            dtbAdRequest.putCustomTarget("us_privacy", privacyConsentString)
        }

        // Requests a single 300x250 slot; the slot id depends on isAlternateBuild.
        dtbAdRequest.setSizes(
                DTBAdSize(300, 250,
                        if (FlipboardManager.instance.isAlternateBuild) {
                            "YOUR_ALTERNATE_TAM_SLOT_UUID"
                        } else {
                            "YOUR_TAM_SLOT_UUID"
                        }))

        dtbAdRequest.loadAd(object : DTBAdCallback {
            // A failed bid is not treated as an error: the empty map lets the DFP request go ahead
            // without TAM keys.
            override fun onFailure(adError: AdError) {
                log.d { "Amazon TAM request failed, error: ${adError.message}" }
                emitter.onNext(emptyMap())
                emitter.onComplete()
            }

            // The default display-ad custom parameters become targeting key/values, which
            // resolveAdEntry merges into the DFP request.
            override fun onSuccess(adResponse: DTBAdResponse) {
                val customParameters = adResponse.defaultDisplayAdsRequestCustomParams

                log.d {
                    "Amazon TAM request loaded, custom parameters: ${customParameters.entries.joinToString { "${it.key}=${it.value}" }}"
                }

                emitter.onNext(customParameters)
                emitter.onComplete()
            }
        })
    }

    private fun onCustomTemplateClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        log.d { "DFP tap on custom template, label: $clickLabel" }
    }

    /**
     * Links an item back to its holder and, for plain content, wraps it. A group keeps its item,
     * and each of its children also gets adHolder. Video, MRAID and MRAID-ADX items stay as they
     * are. Any other item is replaced by a "native-ad" wrapper, so callers must read
     * holder.ad.item after this call. A null item is left alone.
     */
    private fun attachHolder(holder: PlacedAd) {
        val item = holder.ad.item
        if (item != null) {
            item.adHolder = holder
            // Need to set the reference to ad holder for collections
            if (item.isGroup) {
                item.items?.forEach { it.adHolder = holder }
            } else if (!item.isVideoAd && !item.isMraidAd && !item.isMraidAdx) {
                holder.ad.item = wrapContentItem(item, holder)
            }
        }
    }

    /**
     * Registers the promoted collection custom format; its callback loads the collection stream
     * before emitting.
     */
    private fun addPromotedCollectionTemplate(unifiedBuilder: AdLoader.Builder, adHolder: PlacedAd,
                                              adObservable: Subject<PlacedAd>, pageWidthDp: Int,
                                              pageHeightDp: Int) = unifiedBuilder.forCustomFormatAd("11863184", { nativeCustomTemplateAd ->
        onPromotedCollectionLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeCustomTemplateAd)
    }, { nativeCustomTemplateAd, clickLabel -> onPromotedCollectionClick(nativeCustomTemplateAd, clickLabel) })


    /**
     * Treats "_" and blank text as no value: "_", "" and "  " give null, while "abc" stays "abc".
     */
    private fun String.cleanValue(): String? {
        return if (this == "_" || isBlank()) null else this
    }

    /**
     * Reads the collection id and its filters from the template, fetches the stream on IO, and
     * leaves onCollectionStreamLoaded to fill and end the subject. A missing or "_" collection id
     * errors at once.
     */
    private fun onPromotedCollectionLoaded(adObservable: Subject<PlacedAd>, adHolder: PlacedAd,
                                           pageWidthDp: Int, pageHeightDp: Int,
                                           nativeCustomTemplateAd: NativeCustomFormatAd) {
        log.d { "DFP promoted collection ad loaded" }
        val defaultFsaUnitId: String? = nativeCustomTemplateAd.getText("FSAUnitID")?.toString()?.cleanValue()
        val collectionId: String? = nativeCustomTemplateAd.getText("collection")?.toString()?.cleanValue()
        val lineItemId: String? = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.cleanValue()
        val filter: String? = nativeCustomTemplateAd.getText("Filter")?.toString()?.cleanValue()
        val defaultLang = nativeCustomTemplateAd.getText("Lang")?.toString()?.let { it.cleanValue() }

        log.d { "Promoted Collection data: $collectionId [Line Item ID]: $lineItemId [filter]: $filter [lang]: $defaultLang" }

        if (collectionId == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        } else {
            // Subscribing with ResultSubscriber starts the fetch; results reach the subject
            // through doOnNext and doOnError.
            FlintAds.getAdPromoteStream(collectionId, lineItemId, filter, defaultLang)
                    .subscribeOnIo()
                    .doOnNext {
                        onCollectionStreamLoaded(adHolder, nativeCustomTemplateAd, lineItemId, defaultFsaUnitId, adObservable,
                                pageWidthDp, pageHeightDp, it)
                    }
                    .doOnError { propagateError(adObservable, it) }
                    .subscribe(ResultSubscriber())
        }
    }

    /**
     * Uses the first group item in the stream that has children. When the template names an FSA
     * unit, that unit is loaded as a companion first, and the holder is emitted only after it. A
     * companion failure drops the whole collection.
     */
    private fun onCollectionStreamLoaded(adHolder: PlacedAd, nativeCustomTemplateAd: NativeCustomFormatAd,
                                         lineItemId: String?, defaultFsaUnitId: String?,
                                         adObservable: Subject<PlacedAd>, pageWidthDp: Int,
                                         pageHeightDp: Int, results: FeedItemStream) {

        // A null stream, or no matching group, gives null and the "no collection" error.
        val collectionItem = results.stream?.firstOrNull {
            it.isGroup && it.items.isNotNullOrEmpty()
        }
        if (collectionItem != null) {
            // The collection item becomes the holder's item, with its remote id and type copied as
            // franchise fields; attachHolder then links each child to the holder.
            adHolder.ad.item = applyPromotedCollection(collectionItem, nativeCustomTemplateAd)
            adHolder.ad.lineItemId = lineItemId
            adHolder.ad.franchiseId = collectionItem.remoteid
            adHolder.ad.franchiseType = collectionItem.type
            attachHolder(adHolder)
            if (defaultFsaUnitId == null) {
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            } else {
                // The companion goes through loadDfpRedirect with no section, so its unit id comes
                // only from the template.
                loadDfpRedirect(null, defaultFsaUnitId, pageWidthDp, pageHeightDp)
                        .observeOnComputation()
                        .doOnNext { onCollectionCompanionLoaded(adHolder, adObservable, it) }
                        .doOnError { onCollectionFailed(adObservable, it) }
                        .subscribe(ResultSubscriber())
            }
        } else {
            adObservable.onError(IllegalStateException("no collection is returned"))
        }
    }

    private fun onCollectionCompanionLoaded(adHolder: PlacedAd,
                                            adObservable: Subject<PlacedAd>,
                                            dfpCompanionAd: PlacedAd) {
        adHolder.ad.dfp_companion_ad = dfpCompanionAd
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Any companion error, a timeout included, errors the collection's subject.
     */
    private fun onCollectionFailed(adObservable: Subject<PlacedAd>, throwable: Throwable) {
        log.d { "promoted collection FSA failed to load, dropping promoted collection" }
        adObservable.onError(throwable)
    }

    private fun propagateError(adObservable: Subject<PlacedAd>, throwable: Throwable) {
        adObservable.onError(throwable)
    }

    private fun onPromotedCollectionClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        log.d { "DFP tap on custom template, label: $clickLabel" }
    }

    private fun addPromotedStoryboardTemplate(unifiedBuilder: AdLoader.Builder, adHolder: PlacedAd,
                                              adObservable: Subject<PlacedAd>, pageWidthDp: Int,
                                              pageHeightDp: Int) = unifiedBuilder.forCustomFormatAd("11917292", { nativeCustomTemplateAd ->
        onPromotedStoryboardLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeCustomTemplateAd)
    }, { nativeCustomTemplateAd, clickLabel -> onStoryboardClick(nativeCustomTemplateAd, clickLabel) })


    /**
     * Follows the same flow as onPromotedCollectionLoaded, but for a storyboard: the id is read
     * from "StoryBoard", the FSA unit from "FSAUnitsID", and the stream request passes an extra
     * argument, 1.
     */
    private fun onPromotedStoryboardLoaded(adObservable: Subject<PlacedAd>, adHolder: PlacedAd,
                                           pageWidthDp: Int, pageHeightDp: Int,
                                           nativeCustomTemplateAd: NativeCustomFormatAd) {
        log.d { "DFP promoted storyboard ad loaded" }
        val defaultFsaUnitId: String? = nativeCustomTemplateAd.getText("FSAUnitsID")?.toString()?.cleanValue()
        val storyboardId: String? = nativeCustomTemplateAd.getText("StoryBoard")?.toString()?.cleanValue()
        val lineItemId: String? = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.cleanValue()
        val filter: String? = nativeCustomTemplateAd.getText("Filter")?.toString()?.cleanValue()
        val defaultLang = nativeCustomTemplateAd.getText("Lang")?.toString()?.let { it.cleanValue() }

        log.d { "Promoted storyboard data: $storyboardId [Line Item ID]: $lineItemId [filter]: $filter [lang]: $defaultLang" }

        // isNullOrBlank also catches null; cleanValue has already turned blank text into null.
        if (storyboardId.isNullOrBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        } else {
            FlintAds.getAdPromoteStream(storyboardId, lineItemId, filter, defaultLang, 1)
                    .subscribeOnIo()
                    .doOnNext {
                        onStoryboardStreamLoaded(adHolder, nativeCustomTemplateAd, lineItemId, defaultFsaUnitId, adObservable,
                                pageWidthDp, pageHeightDp, it)
                    }
                    .doOnError { propagateStoryboardError(adObservable, it) }
                    .subscribe(ResultSubscriber())
        }
    }

    /**
     * Uses the first isSection item in the stream. Companion handling matches
     * onCollectionStreamLoaded, but no franchise fields are set.
     */
    private fun onStoryboardStreamLoaded(adHolder: PlacedAd, nativeCustomTemplateAd: NativeCustomFormatAd,
                                         lineItemId: String?, defaultFsaUnitId: String?,
                                         adObservable: Subject<PlacedAd>, pageWidthDp: Int,
                                         pageHeightDp: Int, results: FeedItemStream) {

        val collectionItem = results.stream?.firstOrNull {
            it.isSection
        }
        if (collectionItem != null) {
            adHolder.ad.item = applySponsoredStoryboard(collectionItem, nativeCustomTemplateAd)
            adHolder.ad.lineItemId = lineItemId
            attachHolder(adHolder)
            if (defaultFsaUnitId == null) {
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            } else {
                loadDfpRedirect(null, defaultFsaUnitId, pageWidthDp, pageHeightDp)
                        .observeOnComputation()
                        .doOnNext { onStoryboardCompanionLoaded(adHolder, adObservable, it) }
                        .doOnError { onStoryboardFailed(adObservable, it) }
                        .subscribe(ResultSubscriber())
            }
        } else {
            adObservable.onError(IllegalStateException("no storyboard is returned"))
        }
    }

    private fun onStoryboardCompanionLoaded(adHolder: PlacedAd,
                                            adObservable: Subject<PlacedAd>,
                                            dfpCompanionAd: PlacedAd) {
        adHolder.ad.dfp_companion_ad = dfpCompanionAd
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Any companion error, a timeout included, errors the storyboard's subject.
     */
    private fun onStoryboardFailed(adObservable: Subject<PlacedAd>, throwable: Throwable) {
        log.d { "promoted storyboard FSA failed to load, dropping promoted storyboard" }
        adObservable.onError(throwable)
    }

    private fun propagateStoryboardError(adObservable: Subject<PlacedAd>, throwable: Throwable) {
        adObservable.onError(throwable)
    }

    private fun onStoryboardClick(nativeCustomTemplateAd: NativeCustomFormatAd, clickLabel: String) {
        log.d { "DFP tap on custom template, label: $clickLabel" }
    }

    /**
     * Registers the banner format with each supported size and default Ad Manager view options.
     */
    private fun addAdManagerBanner(unifiedBuilder: AdLoader.Builder,
                                   supportedAdSizes: List<DfpAdSize>,
                                   adHolder: PlacedAd,
                                   section: Section?,
                                   adObservable: Subject<PlacedAd>,
                                   fromBriefing: Boolean): AdLoader.Builder {

        unifiedBuilder.forAdManagerAdView({ ad ->
            onBannerLoaded(adHolder, adObservable, fromBriefing, section, ad)
        }, *supportedAdSizes.map { AdSize(it.width, it.height) }.toTypedArray())

        val adOption = AdManagerAdViewOptions.Builder().build()
        return unifiedBuilder.withAdManagerAdViewOptions(adOption)
    }

    /**
     * Produces the same result as loadDfpMraidAd's onAdLoaded, except that this callback adds no
     * load time.
     */
    private fun onBannerLoaded(adHolder: PlacedAd,
                               adObservable: Subject<PlacedAd>,
                               fromBriefing: Boolean,
                               section: Section?,
                               adManagerAdView: AdManagerAdView) {
        log.d { "DFP unified request banner ad loaded" }

        adHolder.ad.mediationAdapterClassName = adManagerAdView.responseInfo?.mediationAdapterClassName ?: ""

        adHolder.ad.ad_type = "standard"
        adHolder.ad.item.type = "mraid-adx"
        // Stores the served size height first, with 0 when the size is unknown.
        adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(adManagerAdView.adSize?.height
                ?: 0, adManagerAdView.adSize?.width ?: 0))

        val dfpAdTileView = AdTileView(FlipboardManager.instance.context)
        dfpAdTileView.fromBriefing = fromBriefing
        dfpAdTileView.publisherAdView = adManagerAdView
        dfpAdTileView.bind(null, section, adHolder.ad.item)
        adHolder.view = dfpAdTileView

        attachHolder(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Registers native ads; the callback replaces holder.ad.item with a wrapper built by
     * buildNativeAdItem.
     */
    private fun addNativeAd(unifiedBuilder: AdLoader.Builder, adHolder: PlacedAd, adObservable: Subject<PlacedAd>): AdLoader.Builder {
        return unifiedBuilder.forNativeAd { unifiedNativeAd -> onNativeAdLoaded(adHolder, adObservable, unifiedNativeAd) }
    }

    private fun onNativeAdLoaded(adHolder: PlacedAd,
                                 adObservable: Subject<PlacedAd>,
                                 unifiedNativeAd: NativeAd) {
        log.d {
            "DFP unified request ${if (unifiedNativeAd.mediaContent?.hasVideoContent() == true) "native video ad" else "native ad"}" +
                    " loaded from adapter: ${unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""}"
        }

        adHolder.ad.mediationAdapterClassName = unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
        adHolder.ad.item = buildNativeAdItem(unifiedNativeAd, adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Builds two items: an inner "native-adx" item that holds the native ad and its text, and an
     * outer "native-ad" item that refers to it. The outer item is returned, and both point to
     * adHolder.
     */
    private fun buildNativeAdItem(unifiedNativeAd: NativeAd, adHolder: PlacedAd): FeedItem {
        val syntheticAdItem = FeedItem()
        // The inner id is derived from the native ad's hashCode, for example
        // "synthetic-dfp-native-ad-12345".
        syntheticAdItem.id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()
        syntheticAdItem.type = "native-adx"
        syntheticAdItem.dfpUnifiedNativeAd = unifiedNativeAd

        syntheticAdItem.title = unifiedNativeAd.headline?.cleanValue()
        syntheticAdItem.strippedExcerptText = unifiedNativeAd.body?.cleanValue()
        syntheticAdItem.authorDisplayName = unifiedNativeAd.advertiser?.cleanValue()
        syntheticAdItem.cta_text = unifiedNativeAd.callToAction?.cleanValue()
        // Only the first image is used, and only when it has a URI. Its size comes from the
        // drawable's intrinsic size, or 0 when there is no drawable.
        val image = unifiedNativeAd.images.firstOrNull()
        image?.uri?.let {
            syntheticAdItem.image = Image(uri = it.toString()).also { image_ ->
                image_.drawable = image.drawable
                image_.setOriginal_width(image.drawable?.intrinsicWidth ?: 0)
                image_.setOriginal_height(image.drawable?.intrinsicHeight ?: 0)
            }
        }
        syntheticAdItem.adHolder = adHolder

        val syntheticDisplayAd = FeedItem().also {
            it.type = "native-ad"
            it.refersTo = syntheticAdItem
            // The outer id is "ad-" plus the holder's ad_id, so ad_id 42 gives "ad-42".
            it.id = "ad-" + adHolder.ad.ad_id
            it.dfpUnifiedNativeAd = unifiedNativeAd
            it.adHolder = adHolder
        }

        return syntheticDisplayAd
    }

    /**
     * Has the same two-level shape as buildNativeAdItem, filled from named template text assets.
     * The "logo" image becomes the author image without size fields.
     */
    private fun buildCustomTemplateItem(nativeCustomTemplateAd: NativeCustomFormatAd, adHolder: PlacedAd): FeedItem {
        val syntheticAdItem = FeedItem().also {
            it.id = "synthetic-dfp-native-ad-" + nativeCustomTemplateAd.hashCode()
            it.type = "native-adx"
            it.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            it.title = nativeCustomTemplateAd.getText("headline")?.toString()?.cleanValue()
            it.strippedExcerptText = nativeCustomTemplateAd.getText("body")?.toString()?.cleanValue()
            it.authorDisplayName = nativeCustomTemplateAd.getText("advertiser")?.toString()?.cleanValue()
            it.cta_text = nativeCustomTemplateAd.getText("call_to_action")?.toString()?.cleanValue()
            it.sourceURL = nativeCustomTemplateAd.getText("click_url")?.toString()
            it.isBrandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"
        }

        nativeCustomTemplateAd.getImage("image")?.let { image ->
            syntheticAdItem.image = Image(uri = image.uri.toString()).also { image_ ->
                image_.drawable = image.drawable
                image_.setOriginal_width(image.drawable?.intrinsicWidth ?: 0)
                image_.setOriginal_height(image.drawable?.intrinsicHeight ?: 0)
            }
        }


        nativeCustomTemplateAd.getImage("logo")?.let { image ->
            syntheticAdItem.authorImage = Image(uri = image.uri.toString()).also { image_ ->
                image_.drawable = image.drawable
            }
        }

        syntheticAdItem.adHolder = adHolder

        val syntheticDisplayAd = FeedItem().also {
            it.type = "native-ad"
            it.refersTo = syntheticAdItem
            it.id = "ad-" + adHolder.ad.ad_id
            it.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            it.adHolder = adHolder
        }

        return syntheticDisplayAd
    }

    /**
     * Wraps a content item in a "native-ad" item with the same id that refers to it, hides the
     * caret on the inner item, and copies its template reference.
     */
    private fun wrapContentItem(contentItem: FeedItem, adHolder: PlacedAd): FeedItem {
        contentItem.hideCaretIcon = true
        val syntheticDisplayAd = FeedItem().also {
            it.type = "native-ad"
            it.refersTo = contentItem
            it.id = contentItem.id
            it.adHolder = adHolder
            it.dfpNativeCustomTemplateAd = contentItem.dfpNativeCustomTemplateAd
        }
        return syntheticDisplayAd
    }

    /**
     * Find first AdUnit that is a DFP unit and has an ID
     */
    @JvmStatic
    fun findDfpUnit(adHints: AdHints): AdUnit? {
        // Units of another type, or with a null id, are skipped; the result is null when no unit
        // matches.
        return adHints.units.firstOrNull { it.type == "dfp" && it.unit_id != null }
    }

    /**
     * Builds the DFP request with the targeting key/values and the neighboring URLs.
     */
    private fun loadDfpTargeting(neighboringUrls: List<String>, targetingKeyValues: Map<String, Any>?): AdManagerAdRequest {
        // Collection values become multi-value targets, so {"kw": ["a", 1]} sends kw as ["a",
        // "1"]; any other value uses toString, so 3 becomes "3". A "udid" value that is a String
        // is also sent as the publisher-provided id; any other udid value is not.
        val builder = AdManagerAdRequest.Builder()
        targetingKeyValues.orEmpty().forEach {
            if (it.value is Collection<*>) {
                builder.addCustomTargeting(it.key, (it.value as Collection<*>).map { value -> value.toString() })
            } else {
                builder.addCustomTargeting(it.key, it.value.toString())
            }
        }
        (targetingKeyValues?.get("udid") as? String).let {
            it?.let { builder.setPublisherProvidedId(it) }
        }
        log.d { "DFP request info: Targeting key/values: ${targetingKeyValues.orEmpty().entries.joinToString { "${it.key}=${it.value}" }}" }
        log.debug("[GAM Request] Neighboring URLs ${neighboringUrls.joinToString(", ")}")
        // Neighboring URLs are always set, even when the list is empty.
        builder.setNeighboringContentUrls(neighboringUrls)
        return builder.build()
    }

    /**
     * Determine which DFP sizes are supported based on page size
     */
    @JvmStatic
    fun getBannerSizes(pageWidthDp: Int, pageHeightDp: Int, adQueryConfig: AdQueryConfig, fromBriefing: Boolean): List<DfpAdSize> {
        // Returns sizes in a fixed order: 300x250, 300x600, 1x1. Each needs its adQueryConfig flag
        // and its minimum version, and the two banners also need page space strictly larger than
        // their size. A 360x640 dp page with everything enabled gets all three; a 300x640 page
        // gets only 1x1, because the width must exceed 300.
        val settings = FlipboardSettings.config
        val minVersions = if (fromBriefing) settings.dfpMinAppVersionBannerBriefing else settings.dfpMinAppVersionBanner
        return mutableListOf<DfpAdSize>().apply {
            if (adQueryConfig.enableMrec && pageWidthDp > 300 && pageHeightDp > 250 && AdHelper.isAdVersionSupported(minVersions["300x250"], fromBriefing)) {
                // Built height first: (250, 300) is the 300x250 entry, which resolveAdEntry tests
                // as width 300 and height 250.
                add(DfpAdSize(250, 300))
            }

            if (adQueryConfig.enableSkyscraper && pageWidthDp > 300 && pageHeightDp > 600 && AdHelper.isAdVersionSupported(minVersions["300x600"], fromBriefing)) {
                add(DfpAdSize(600, 300))
            }

            // Full screen ads (1,1)
            if (adQueryConfig.enableFullScreenAd && AdHelper.isAdVersionSupported(minVersions["1x1"], fromBriefing)) {
                add(DfpAdSize(1, 1))
            }
        }
    }

    /**
     * Asks for custom video controls for native video ads.
     */
    private fun getNativeAdOptons(): NativeAdOptions {
        val adOption = NativeAdOptions.Builder()
                .setVideoOptions(VideoOptions.Builder().setCustomControlsRequested(true).build())
        return adOption.build()
    }

    /**
     * Copies the presenter, advertiser, profile id and brand-safety flag from the template onto
     * the collection item, changing and returning the same object. The logo becomes the group
     * header image, with render hints created when the item has none.
     */
    private fun applyPromotedCollection(promotedCollection: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem {
        val presentedBy: String? = nativeCustomTemplateAd.getText("PresentedBy")?.toString()?.cleanValue()
        val brandLogoAsset = nativeCustomTemplateAd.getImage("logo")
        val advertisingName: String? = nativeCustomTemplateAd.getText("advertisername")?.toString()?.cleanValue()
        val profileId: String? = nativeCustomTemplateAd.getText("ProfileID")?.toString()?.cleanValue()
        val publisherPaying = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

        promotedCollection.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        promotedCollection.advertiserName = advertisingName
        promotedCollection.presentedBy = presentedBy
        promotedCollection.authorUsername = profileId
        promotedCollection.isBrandSafetyAd = publisherPaying
        brandLogoAsset?.let {
            val groupHints = promotedCollection.groupRenderHints ?: FeedItemRenderHints()
            groupHints.headerImage = Image(uri = brandLogoAsset.uri.toString())
            promotedCollection.groupRenderHints = groupHints
        }
        return promotedCollection
    }

    /**
     * Defers the work until subscription. The advertising-id lookup blocks, so it runs on an IO
     * thread; resolveAdEntry then runs on the main thread, where the ad loaders are created. The
     * lookup gives "1" when limit-ad-tracking is on and "0" when it is off. It gives null when
     * there is no id or no info object.
     */
    private fun getSingleAdObservable(ad: Ad, pageWidthDp: Int, pageHeightDp: Int,
                                      fromBriefing: Boolean, canPlaceVideoAd: Boolean, isScrolling: Boolean,
                                      adQueryConfig: AdQueryConfig = AdQueryConfig(), neighboringUrls: List<String>,
                                      section: Section? = null, flipmagItem: FeedItem? = null, useSectionUnitUId: Boolean = true,
                                      enableAmazonTam: Boolean = false, adPosition: Int = -1, flintWinAd: Ad? = null,
                                      brandSafetyTargetingKeys: BrandSafetyTargeting? = null)
            : Observable<PlacedAd> {

        return Observable.just(0).observeOnIo().map {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                if (adInfo != null) {
                    return@map if (adInfo.id != null) ResultValue(if (adInfo.isLimitAdTrackingEnabled) "1" else "0") else ResultValue<String>(null)
                }
                // A null info object maps to an empty value, like a missing id.
                return@map ResultValue<String>(null)
            } catch (e: Exception) {
                // Any failed lookup becomes a null value instead of failing the ad.
                return@map ResultValue<String>(null)
            }
        }.observeOnMainThread().flatMap<PlacedAd> { advertisingIdInfo ->
            resolveAdEntry(ad, adPosition, flintWinAd, flipmagItem, section, pageWidthDp, pageHeightDp, adQueryConfig,
                    fromBriefing, isScrolling, canPlaceVideoAd, brandSafetyTargetingKeys, neighboringUrls,
                    useSectionUnitUId, enableAmazonTam, advertisingIdInfo)
        }
    }

    /**
     * Chooses how to fill one ad and returns an observable of the filled holder. Cases are tested
     * in order, so a native DFP-redirect ad without any unit id falls through to the later cases.
     * After the chosen path emits, brand-safety keys are fetched when the ad has a brandsafety id.
     */
    @JvmStatic
    fun resolveAdEntry(ad: Ad, adPosition: Int, flintWinAd: Ad?, flipmagItem: FeedItem?,
                               section: Section?, pageWidthDp: Int, pageHeightDp: Int,
                               adQueryConfig: AdQueryConfig, fromBriefing: Boolean,
                               isScrolling: Boolean, canPlaceVideoAd: Boolean,
                               brandSafetyTargetingKeys: BrandSafetyTargeting?,
                               neighboringUrls: List<String>,
                               useSectionUnitUId: Boolean, enableAmazonTam: Boolean,
                               advertisingIdInfo: ResultValue<String>): Observable<PlacedAd> {
        log.d { "Ad position: $adPosition, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} " }

        // The position is written onto both the ad and the header-bidding winner before any
        // request, so unit rotation in loadDfpUnifiedAd sees it.
        ad.position = adPosition
        flintWinAd?.let {
            it.position = adPosition
        }
        val adHolder = PlacedAd(ad)

        // Ad hints from the flipmag item take priority over the section's.
        val adHint = flipmagItem?.adhints ?: section?.meta?.adHints
        val dfpUnit = if (adHint != null) findDfpUnit(adHint) else null

        // Sizes and targeting are computed for every case, though only the DFP paths use them.
        val supportedAdSizes = getBannerSizes(pageWidthDp, pageHeightDp, adQueryConfig, fromBriefing)
        val customTargetingMap = AdHelper.buildAdTargeting(isScrolling, fromBriefing, adPosition, canPlaceVideoAd, dfpUnit,
                brandSafetyTargetingKeys, flintWinAd, advertisingIdInfo.value)

        // Open media needs enabled persistent video prefs, unrestricted playback and permission to
        // place a video ad.
        val isOpenMediaEnabled = AdManager.persistentVideoPrefs.isEnabled() &&
                VideoSourceResolver.isPlaybackUnrestricted() && canPlaceVideoAd

        // A header-bidding winner is offered only with a non-null flcpm and, for VAST, only when
        // open media is enabled; a VAST winner with video prefs off is dropped.
        val allowFlintAd = flintWinAd?.flcpm != null && (!flintWinAd.isVast || isOpenMediaEnabled)

        // Case order: standard MRAID-ADX goes to a banner-only request. Native ADX goes to a
        // native-only unified request. A native DFP redirect with a unit from hints or item goes
        // to a unified request with all formats. A valid first-party ad is emitted as it is.
        // Anything else errors with "Unknown ad type".
        return when {
            (ad.ad_type == "standard") && (ad.item.isMraidAdx) -> {
                loadDfpMraidAd(adHolder, section, fromBriefing, neighboringUrls, supportedAdSizes, customTargetingMap)
            }
            (ad.ad_type == "native") && (ad.item.isNativeAdx) -> {
                // No banner sizes and no header-bidding winner are passed, so this request can
                // fill only through the native or template formats.
                loadDfpUnifiedAd(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp, neighboringUrls,
                        null, customTargetingMap, false, null, true)
            }
            (ad.ad_type == "native") && (ad.item != null) && ad.item.isDfpRedirect && (dfpUnit != null || ad.item.dfp_unit_id != null) -> {
                // When allowed, a unit from the ad hints replaces the item's own unit.
                if (useSectionUnitUId && dfpUnit != null) {
                    adHolder.ad.item.dfp_unit_id = dfpUnit.unit_id
                }

                // TAM runs only when it is enabled and 300x250 is among the sizes, matching the
                // one size requested from TAM.
                if (enableAmazonTam && supportedAdSizes.any { it.width == 300 && it.height == 250 }) {
                    // The TAM wait is added to ad.loadingTime before the DFP timer starts, so the
                    // total covers both.
                    val tamStartTime = System.currentTimeMillis()
                    // The map + keeps the right-hand value for duplicate keys, so
                    // customTargetingMap wins over a TAM key with the same name.
                    requestAmazonTam().subscribeOnIo()
                            .flatMap { tamCustomTargetingKeyValues ->
                                // Load DFP with Amazon TAM custom targeting parameters
                                ad.loadingTime += (System.currentTimeMillis() - tamStartTime)
                                loadDfpUnifiedAd(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp,
                                        neighboringUrls, supportedAdSizes, tamCustomTargetingKeyValues + customTargetingMap,
                                        adQueryConfig.enablePromotedCollection, if (allowFlintAd) flintWinAd else null, useSectionUnitUId)
                            }
                } else {
                    // TAM is disabled or no 300x250 size is supported
                    loadDfpUnifiedAd(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp, neighboringUrls, supportedAdSizes, customTargetingMap,
                            adQueryConfig.enablePromotedCollection, if (allowFlintAd) flintWinAd else null, useSectionUnitUId)
                }
            }
            // A complete ad from the feed needs no network request, but a VAST ad still needs
            // canPlaceVideoAd.
            ad.isValid && !ad.isThirdPartyNetworkAd -> {
                if (ad.isVast && !canPlaceVideoAd) {
                    Observable.error<PlacedAd>(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                } else {
                    // attachHolder may wrap the item before the holder is emitted.
                    attachHolder(adHolder)
                    Observable.just(adHolder)
                }
            }
            else -> {
                Observable.error<PlacedAd>(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
            }
        }.flatMap { holder -> resolveBrandSafety(ad, adHolder, holder) }
    }

    /** The DFP request that follows the Amazon TAM bids in [resolveAdEntry] (the step [BoardSectionMapper] maps). */
    @JvmStatic
    fun createTamAdObservable(ad: Ad, tamStartTime: Long, adHolder: PlacedAd, section: Section?, fromBriefing: Boolean,
                              pageWidthDp: Int, pageHeightDp: Int, neighboringUrls: List<String>, supportedAdSizes: List<DfpAdSize>,
                              customTargetingMap: Map<String, Any>, adQueryConfig: AdQueryConfig, allowFlintAd: Boolean,
                              flintWinAd: Ad?, useSectionUnitUId: Boolean, tamCustomTargetingKeyValues: Map<String, Any>): Observable<PlacedAd> {
        // Adds the TAM wait to the load time, then runs the same unified request as the TAM path
        // in resolveAdEntry, with customTargetingMap overriding TAM keys of the same name.
        ad.loadingTime += (System.currentTimeMillis() - tamStartTime)
        return loadDfpUnifiedAd(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp,
                neighboringUrls, supportedAdSizes, tamCustomTargetingKeyValues + customTargetingMap,
                adQueryConfig.enablePromotedCollection, if (allowFlintAd) flintWinAd else null, useSectionUnitUId)
    }

    /**
     * ad is the requested Ad, while holder is what the chosen path emitted, which can be a
     * header-bidding winner's holder; the brandsafety id is read from the requested ad.
     */
    private fun resolveBrandSafety(ad: Ad, adHolder: PlacedAd, holder: PlacedAd): Observable<PlacedAd> {
        val brandSafetyId = ad.brandsafety
        // Without a brand-safety id, the loaded holder is passed through unchanged. With one, the
        // keys are stored on the loaded holder, and that holder is emitted.
        return if (brandSafetyId.isNullOrBlank()) {
            Observable.just(holder)
        } else {
            // The fetched keys are stored on the emitted holder; if the fetch errors, the whole
            // observable errors.
            FlintAds.fetchBrandSafetyKeys(brandSafetyId).doOnNext { keys -> setBrandSafetyKeys(holder, keys) }
                    .map { keys -> returnHolder(holder, keys) }
        }
    }

    private fun setBrandSafetyKeys(adHolder: PlacedAd, keys: BrandSafetyKeys) {
        adHolder.brandSafetyKeys = keys
    }

    private fun returnHolder(adHolder: PlacedAd, keys: BrandSafetyKeys): PlacedAd {
        return adHolder
    }

    /**
     * Copies the sponsor text, URL, dark and light logo URIs and two flags from the template onto
     * the storyboard item, changing and returning the same object. Each flag is true only when its
     * text is exactly "1".
     */
    private fun applySponsoredStoryboard(returnedItem: FeedItem, template: NativeCustomFormatAd): FeedItem {
        val collectionPlacement = template.getText("Presentedby")?.toString()?.cleanValue()
        val profileId = template.getText("SponsorURL")?.toString()?.cleanValue()
        val advertisingName = template.getText("SponsorName")?.toString()?.cleanValue()
        val logoAsset = template.getImage("Logo")?.uri
        val logoLightAsset = template.getImage("logolightmode")?.uri
        val sponsoredStoryboardPublisherPaying = template.getText("Sponsored")?.toString()?.cleanValue() == "1"
        val sponsoredStoryboardUrlClickout = template.getText("Sponsorurlclickout")?.toString()?.cleanValue() == "1"

        returnedItem.dfpNativeCustomTemplateAd = template
        returnedItem.sponsoredBy = advertisingName
        returnedItem.presentedBy = collectionPlacement
        returnedItem.sponsorUrl = profileId
        returnedItem.sponsoredItemLogoImageUrlDarkMode = logoAsset
        returnedItem.sponsoredItemLogoImageUrlLightMode = logoLightAsset
        returnedItem.isSponsoredByBrand = sponsoredStoryboardPublisherPaying
        returnedItem.sponsoredUrlClickout = sponsoredStoryboardUrlClickout
        return returnedItem
    }

    /**
     * Loads a companion ad for a given unit. It builds a native "dfp_redirect" Ad and sends it
     * through getSingleAdObservable with useSectionUnitUId false, so neither section hints nor the
     * debug override replace dfpUnitId. TAM is off, no neighboring URLs are sent, and the position
     * is -1.
     */
    fun loadDfpRedirect(section: Section?, dfpUnitId: String, pageWidthDp: Int, pageHeightDp: Int): Observable<PlacedAd> {
        val saveEntry = Ad().also {
            it.ad_type = "native"
            it.sub_type = "dfp_redirect"
            it.item = FeedItem("dfp-redirect").also { item ->
                item.dfp_unit_id = dfpUnitId
            }
        }
        return getSingleAdObservable(saveEntry, pageWidthDp, pageHeightDp, fromBriefing = false,
                canPlaceVideoAd = true, isScrolling = false, neighboringUrls = emptyList(),
                section = section, useSectionUnitUId = false, enableAmazonTam = false, adPosition = -1)
    }
}
