/*
 * Handles the feed's ad plumbing: it picks ad insertion range and prep counts, fires metrics and
 * third-party tracking for video playback, builds the key-value targeting map sent with ad
 * requests, caches the device's limit-ad-tracking flag and runs the user's ad-report flow. The
 * report flow runs from showReportDialog to a confirm dialog, then reportAd, onReportSuccess,
 * uploadAdReport and onUploadSuccess; each network step runs on the IO scheduler and errors go to
 * exception reporting. The tracking methods are synchronized on this object, and a caller-owned
 * BooleanArray keeps each playback quartile from firing twice.
 */
package flipboard.gui.board

import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import app.experiments.ExperimentsManager
import app.util.DimensionUtils
import app.util.getThemeData
import app.util.observeOnIo
import app.util.subscribeOnIo
import app.util.toJsonRequestBody
import flipboard.activities.BaseActivity
import flipboard.app.flipping.ScreenshotHelper
import flipboard.app.flipping.ViewScreenshot
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.AdOverrideSettings
import flipboard.service.AppPreferences
import flipboard.service.FlipboardSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import json.JsonSerializer
import network.UploadResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import app.bridge.CcpaConsent
import app.R.attr as ColorRes
import app.R.string as StringRes
import rx.ResultSubscriber
import app.settings2.AdSettingsFragment
import app.feed.ActionSheet
import app.feed.AdLoaderHelper
import app.feed.LocationHelper
import app.feed.Logger as Log
import app.feed.ShareHelper
import app.feed.VideoSourceResolver
import app.feed.recordException
import app.feed.recordException as reportException
import app.feed.setTitleRes
import ads.ViewabilityHelper
import ads.ViewabilityTracker
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional

object AdHelper {

    /**
     * Logger for report success and upload messages in this object.
     */
    private val log = Log.getOrCreate(AdHelper::class.java.simpleName)
    /**
     * Cached limit-ad-tracking result. Empty means not fetched yet, or the last fetch failed. Only
     * fetchLimitAdTracking writes it.
     */
    private var limitAdTrackingOptional: Optional<Boolean> = Optional.empty()
    /**
     * Counts failed Play Services lookups. After three failures, fetchLimitAdTracking stops asking
     * and answers false until a value is cached.
     */
    private var playServicesFailures = 0

    /**
     * A debug preference, stored as a string with "-1" as its default, takes precedence when it is
     * zero or more. Otherwise the config range is used, raised to at least 1. A stored "0" returns
     * 0 because it skips that floor, while a config value of 0 returns 1.
     */
    @JvmStatic
    fun getAdInsertionRangeFlipping(): Int {
        val prefAdRange = AppPreferences.sharedPreferences.getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1
        return if (prefAdRange > -1) prefAdRange else FlipboardSettings.config.adInsertionRange.coerceAtLeast(1)
    }

    /**
     * Same override rule as the flipping range, but it reads the scrolling feed's preference key
     * and config field.
     */
    @JvmStatic
    fun getAdInsertionRangeNgl(): Int {
        val prefAdRange = AppPreferences.sharedPreferences.getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt() ?: -1
        return if (prefAdRange > -1) prefAdRange else FlipboardSettings.config.adInsertionRangeNGL.coerceAtLeast(1)
    }

    /** The scrolling feed may move an ad within a range of positions (a range of 1 is a fixed slot). */
    @JvmStatic
    fun isInsertionRangeEnabled(): Boolean = getAdInsertionRangeNgl() > 1

    /**
     * Ad prep count for the flipping feed: the preference override when it is zero or more,
     * otherwise the config value. Unlike the range getters, the config value has no lower bound.
     */
    @JvmStatic
    fun getAdPrepFlipping(): Int {
        val prefAdPrep = AppPreferences.sharedPreferences.getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1
        return if (prefAdPrep > -1) prefAdPrep else FlipboardSettings.config.adPrep
    }

    /**
     * Scrolling-feed counterpart of getAdPrepFlipping, using the same override rule.
     */
    fun getAdPrepNgl(): Int {
        val prefAdPrep = AppPreferences.sharedPreferences.getString("pref_key_ad_prep_override_ngl", "-1")?.toInt() ?: -1
        return if (prefAdPrep > -1) prefAdPrep else FlipboardSettings.config.adPrepNGL
    }

    /**
     * Logs the pause metric for the ad. It then fires the pause URLs of the first tracking entry
     * that has any. Null events or tracking simply skip that part.
     */
    @JvmStatic
    @Synchronized
    fun firePauseTracking(events: AdMetricValues?,
                          info: Ad?,
                          tracking: List<Tracking>?,
                          isVideoAd: Boolean) {

        AdManager2.logAdMetricDefault(events?.pause, info, true, isVideoAd)
        fireTrackingUrls(tracking?.firstOrNull { it.pause != null }?.pause)
    }

    /**
     * Logs the tap-to-expand metric, notifies the viewability session, then fires the fullscreen
     * URLs of the first tracking entry that defines them. The viewability tracker and the tracking
     * list are optional, so the overload below can skip both.
     */
    @Synchronized
    fun fireTapToExpandTracking(events: AdMetricValues?,
                                info: Ad?,
                                viewabilityTracker: ViewabilityTracker? = null,
                                tracking: List<Tracking>? = null,
                                imageVideo: Boolean) {

        AdManager2.logAdMetricDefault(events?.tap_to_expand, info, true, imageVideo)
        // log with tap_to_expand
        viewabilityTracker?.onTapToExpand()
        fireTrackingUrls(tracking?.firstOrNull { it.fullscreen != null }?.fullscreen)
    }

    /** Tap to expand of a video ad without VAST tracking or a viewability session. */
    fun fireTapToExpandTracking(events: AdMetricValues?, info: Ad?, fromFullscreen: Boolean) =
            fireTapToExpandTracking(events, info, null, null, fromFullscreen)

    /**
     * Logs the rewind metric only; no third-party URLs are fired for a rewind.
     */
    @JvmStatic
    @Synchronized
    fun fireRewindTracking(events: AdMetricValues?,
                           info: Ad?,
                           isVideoAd: Boolean) {
        AdManager2.logAdMetricDefault(events?.rewind, info, true, isVideoAd)
    }

    /** The user touched the video player's controls (seek bar, play/pause). */
    @JvmStatic
    @Synchronized
    fun trackControlsInteraction(events: AdMetricValues?,
                                 info: Ad?,
                                 isVideoAd: Boolean) {
        AdManager2.logAdMetricDefault(events?.controls_interaction, info, true, isVideoAd)
    }

    /**
     * Fires every quartile up to the current one that has not fired yet. Callers must pass a
     * firedQuartileMetrics array of at least five entries, because 100% maps to index 4. The
     * metric and usage events are kept inside the array guard so each quartile reports only once
     * per array.
     */
    @JvmStatic
    @Synchronized
    fun trackPlaybackPercent(item: FeedItem? = null,
                             percentComplete: Int,
                             events: AdMetricValues?,
                             viewabilityTracker: ViewabilityTracker? = null,
                             renderedAreaRatio: Float = 0f,
                             context: Context? = null,
                             tracking: List<Tracking>?,
                             firedQuartileMetrics: BooleanArray,
                             isVideoAd: Boolean,
                             immediate: Boolean,
                             persistentVideo: Boolean = false) {

        // Rejects out-of-range progress and reports it rather than indexing past the array.
        if (percentComplete < 0 || percentComplete > 100) {
            recordException(IllegalStateException("Position percentage is wrong $percentComplete"))
            return
        }

        val firedQuartiles = firedQuartileMetrics

        // Integer division buckets progress: 0–24 gives 0, 25–49 gives 1, 50–74 gives 2, 75–99
        // gives 3 and 100 gives 4.
        val quartile = percentComplete / 25

        // Walks down from the current quartile and stops at the first one already fired. Example:
        // 60% gives quartile 2; with fired = [true, false, false, false, false], the list becomes
        // [2, 1]. Those fire in that descending order. Gaps below an already fired quartile are
        // not revisited.
        val unfiredQuartiles = ArrayList<Int>()
        for (quart in quartile downTo 0) {
            if (firedQuartiles[quart]) {
                break
            }
            unfiredQuartiles.add(quart)
        }

        for (quart in unfiredQuartiles) {
            // With no metric values, nothing is fired and the quartile stays unmarked, so a later
            // call with events can still fire it.
            if (events ==null) {
                continue
            }
            // Marked before logging, so a re-entrant or later call cannot fire the same quartile
            // twice.
            firedQuartiles[quart] = true
            AdManager2.logAdMetricNow(events.getImpressionForPosition(quart), null,
                    false,
                    isVideoAd,
                    immediate)
            // Third-party URLs, viewability callbacks, the flint impression and usage events all
            // require a tracking list. With a null list, only the quartile metric above is logged.
            if (tracking != null) {
                val impl = FlipboardManager.instance

                when (quart) {
                    0 -> {
                        fireTrackingUrls(tracking.firstOrNull { it.start != null }?.start)
                        // Uses a screen density of 0 when no context is supplied. Viewability
                        // callbacks are posted to the UI thread because this method can be called
                        // from other threads.
                        val screenDensity = if (context != null) ViewabilityHelper.screenDensity(context) else 0f
                        FlipboardManager.instance.runOnUiThread { viewabilityTracker?.onStart(renderedAreaRatio, screenDensity) }

                        // At playback start, a flint ad's own impression URLs are merged with any
                        // VAST impression URLs, so one impression log fires both.
                        item?.flintAd?.let { flint ->
                            val impressionTrackingUrls = arrayListOf<String>()

                            flint.impression_tracking_urls?.let {
                                impressionTrackingUrls.addAll(it)
                            }

                            // if vast flint ad, add ad.impression to the tracker urls
                            item.vast?.ad?.impression?.let {
                                impressionTrackingUrls.addAll(it)
                            }
                            AdManager2.logImpression(flint.impressionValue, AdManager2.AdEvent2.IMPRESSION, impressionTrackingUrls, immediate, flint, null)

                            // After firing the impression tracking urls, notify the viewability tracker
                            FlipboardManager.instance.runOnUiThread { viewabilityTracker?.onImpression() }
                        }

                        // The persistent-video event is logged at start and again at completion,
                        // alongside the generic percent events.
                        if (persistentVideo) {
                            impl.usageTracker.logEvent("see_persistent_video_ad", null)
                        }
                        impl.usageTracker.logEvent("playback_percent_0", null)
                    }
                    1 -> {
                        fireTrackingUrls(tracking.firstOrNull { it.firstQuartile != null }?.firstQuartile)
                        FlipboardManager.instance.runOnUiThread { viewabilityTracker?.onFirstQuartile() }
                        impl.usageTracker.logEvent("playback_percent_25", null)
                    }
                    2 -> {
                        fireTrackingUrls(tracking.firstOrNull { it.midpoint != null }?.midpoint)
                        FlipboardManager.instance.runOnUiThread { viewabilityTracker?.onMidpoint() }
                        impl.usageTracker.logEvent("playback_percent_50", null)
                    }
                    3 -> {
                        fireTrackingUrls(tracking.firstOrNull { it.thirdQuartile != null }?.thirdQuartile)
                        FlipboardManager.instance.runOnUiThread { viewabilityTracker?.onThirdQuartile() }
                        impl.usageTracker.logEvent("playback_percent_75", null)
                    }
                    4 -> {
                        fireTrackingUrls(tracking.firstOrNull { it.complete != null }?.complete)
                        FlipboardManager.instance.runOnUiThread { viewabilityTracker?.onPlaybackComplete() }
                        impl.usageTracker.logEvent("playback_percent_100", null)
                        if (persistentVideo) {
                            impl.usageTracker.logEvent("persistent_video_ad_completed", null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Java-friendly forwarder to trackPlaybackPercent. It leaves persistentVideo at its default of
     * false.
     */
    @JvmStatic
    fun trackPlaybackProgress(item: FeedItem?,
                              percentComplete: Int,
                              events: AdMetricValues?,
                              viewabilityTracker: ViewabilityTracker?,
                              viewableRatio: Float,
                              context: Context?,
                              tracking: List<Tracking>?,
                              firedQuartileMetrics: BooleanArray,
                              isVideoAd: Boolean,
                              immediate: Boolean) {
        trackPlaybackPercent(item,
                percentComplete,
                events,
                viewabilityTracker,
                viewableRatio,
                context, tracking,
                firedQuartileMetrics,
                isVideoAd,
                immediate)
    }


    /**
     * Builds the targeting key-values for an ad request. It starts from a copy of the ad unit's
     * own kvs, so the unit's map is not changed and any key set below replaces the unit's value.
     * When there is no unit, it starts from an ordered empty map.
     */
    @JvmStatic
    fun buildAdTargeting(isScrolling: Boolean,
                         fromBriefing: Boolean,
                         adPosition: Int,
                         canPlaceVideoAd: Boolean,
                         adUnit: AdUnit?,
                         brandSafetyTargetingKeys: BrandSafetyTargeting?,
                         flintWinAd: Ad? = null,
                         isLimitedAdTrackingEnabledValue: String? = null): Map<String, Any> {
        // Copying keeps the unit's keys first in the map's order; keys added below follow in
        // insertion order.
        val kvs: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: LinkedHashMap()

        kvs["ngl"] = if (isScrolling) "1" else "0"
        // Added only when the caller already knows the limit-ad-tracking value; compare
        // observeLimitAdTracking.
        isLimitedAdTrackingEnabledValue?.let {
            kvs["limit_ad_tracking"] = it
        }
        kvs["ad_position"] = adPosition
        // Autoplay is allowed only when video ads are enabled, playback is unrestricted and the
        // slot can take a video. Each condition is required.
        val autoplayVideoOk = AdManager.isVideoAdsEnabled() && VideoSourceResolver.isPlaybackUnrestricted() && canPlaceVideoAd
        kvs["autoplay_video_ok"] = if (autoplayVideoOk) "1" else "0"

        // Header-bidding values from a winning flint ad. An override price replaces the ad's own
        // flcpm when one is set.
        flintWinAd?.let {
            it.flcpm?.apply {
                AdManager2.log.d { "flint header bidding: flcpm " + this + " ad_type " + it.ad_type + " sub_type " + it.sub_type + " " }
                // For VAST ads, only add flcpm if video autoplay is allowed.
                if (!it.isVast || autoplayVideoOk) {
                    kvs["FLCPM"] = AdOverrideSettings.flcpmOverride ?: this
                }
            }
            it.flint_bidder?.apply {
                kvs["flint_bidder"] = this
            }
            it.flint_ad_id?.apply {
                kvs["flint_ad_id"] = this
            }
        }

        // Only "1" is ever written; when brand safety is off, the key is left out, not set to "0".
        val brandSafetyEnabled = isBrandSafetyEnabled(fromBriefing)
        if (brandSafetyEnabled) {
            kvs["brand_safety"] = "1"
        }

        // Brand-safety context lists are added only when non-empty. The first-URL fields are added
        // only when they are non-null.
        brandSafetyTargetingKeys?.let { options ->
            if (options.tags.isNotEmpty()) {
                kvs["brand_safety_tags"] = options.tags
            }
            if (options.keywords.isNotEmpty()) {
                kvs["keywords"] = options.keywords
            }
            if (options.adjacentTopics.isNotEmpty()) {
                kvs["adjacent_topics"] = options.adjacentTopics
            }
            if (options.contentUrls.isNotEmpty()) {
                kvs["content_urls"] = options.contentUrls
            }
            options.firstContentUrl?.apply {
                kvs["turl"] = this
            }
            options.isFirstUrlClean?.apply {
                kvs["isFirstAdjacentItemClean"] = if (this) "1" else "0"
            }
        }

        kvs["connection"] = FlipboardManager.instance.connectionInfo.connectionType
        kvs["experiments"] = ExperimentsManager.experimentGroupList

        // Each of these flags is added only when true or present; there are no explicit negative
        // values.
        if (DimensionUtils.isBundleInstalled(FlipboardManager.instance.context)) {
            kvs["bundle_status"] = "1"
        }

        val promotionId = AppPreferences.sharedPreferences.getString("install_promotion_id", null)
        promotionId?.let {
            kvs["promotion"] = it
        }

        CcpaConsent.getUsPrivacyString()?.let {
            kvs["us_privacy"] = it
        }

        // These three flags are always written, as "1" or "0".
        kvs["has_location"] = if (LocationHelper.lastLocation != null) "1" else "0"
        kvs["has_email"] = if (FlipboardManager.instance.currentUser.hasEmail()) "1" else "0"
        kvs["has_verified_email"] = if (FlipboardManager.instance.currentUser.hasVerifiedEmail()) "1" else "0"

        return kvs
    }

    /**
     * Lets callers pass a null list without checking for it.
     */
    private fun fireTrackingUrls(urls: List<String>?) {
        urls?.let {
            AdManager2.fireTrackingUrls(it)
        }
    }

    /**
     * Renders the map as key=value pairs joined by "&", with collection values joined by commas.
     * Example: {ngl=1, tags=[a, b]} becomes "ngl=1&tags=a,b". Values are written with their string
     * form.
     */
    fun Map<String, Any>.toQueryString(): String {
        return this.entries.joinToString("&") { (key, value) ->
            // Collection values are joined with commas
            if (value is Collection<*>) {
                key + "=" + value.joinToString(",")
            } else {
                key + "=" + value
            }
        }
    }

    private const val AD_SDK_SUPPORTED_MIN = "4.3.0"
    private const val AD_SDK_SUPPORTED_FROM_BRIEFING_MIN = "3.3.8"

    /**
     * Brand safety requires a phone (not a tablet), a request that does not come from the briefing
     * and a default locale of exactly language en, country US; an en-GB locale, for example, gives
     * false. If all three hold, the result depends on whether the config's minimum version passes
     * isAdVersionSupported.
     */
    @JvmStatic
    fun isBrandSafetyEnabled(fromBriefing: Boolean = false): Boolean {
        val isSupportedLocale = Locale.getDefault().language == Locale.US.language && Locale.getDefault().country == Locale.US.country
        val isBSOverrideEnabled = if (!FlipboardManager.instance.isTablet && !fromBriefing && isSupportedLocale) {
            isAdVersionSupported(FlipboardSettings.config.adBrandSafetyMinAppVersion, false)
        } else {
            false
        }
        return isBSOverrideEnabled
    }

    /**
     * A null version is unsupported. Otherwise it is supported when the parsed version is at most
     * the matching SDK constant, using whatever ordering parseVersionNumber produces.
     */
    fun isAdVersionSupported(checkVersion: String?, fromBriefing: Boolean): Boolean {
        if (checkVersion == null) {
            return false
        }

        return FlipboardManager.instance.parseVersionNumber(checkVersion) <= FlipboardManager.instance.parseVersionNumber(
                if (fromBriefing) AD_SDK_SUPPORTED_FROM_BRIEFING_MIN else AD_SDK_SUPPORTED_MIN
        )
    }

    /**
     * Observable.just reads the cache when this is called, not when it is subscribed. The map then
     * runs a blocking Play Services lookup if nothing is cached, so subscribe off the main thread.
     */
    fun observeLimitAdTracking(context: Context): Observable<Boolean> =
            Observable.just(limitAdTrackingOptional).map { fetchLimitAdTracking(context, it) }

    /**
     * Fetches and caches the flag on the first success. Each exception increments the failure
     * count and resets the cache to empty, answering false. Once three failures have happened and
     * nothing is cached, it answers false without calling Play Services.
     */
    private fun fetchLimitAdTracking(context: Context, preFetched: Optional<Boolean>): Boolean {
        return if (!preFetched.isPresent && playServicesFailures < 3) {
            try {
                val limitAdTracking = Optional.of(
                        AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled
                )
                limitAdTrackingOptional = limitAdTracking
                limitAdTracking.get()
            } catch (e: Exception) {
                playServicesFailures++
                Log.main.d { "Play Services not available" }
                limitAdTrackingOptional = Optional.empty()
                false
            }
        } else {
            // A cached value wins; an empty cache falls back to false.
            preFetched.orElse(false) ?: false
        }
    }

    /**
     * Sends a report for the ad. Title and body text come from the item the ad refers to (or the
     * ad itself). Advertiser, mediation and ad values come from the ad itself.
     */
    private fun reportAd(activity: BaseActivity,
                         section: Section?,
                         ad: FeedItem,
                         adReportingType: AdReportingType,
                         contentView: View) {

        // Uses the referenced content when the ad wraps another item, so the report describes what
        // the user saw.
        val feedItem = ad.refersTo ?: ad
        // The placement id comes from the section's ad hints and stays null when the section has
        // no matching unit.
        val unitId = section?.meta?.adHints?.let {
            AdLoaderHelper.findDfpUnit(it)?.unit_id
        }

        // Each text field falls back in order; for example, the body uses the excerpt, then the
        // subtitle, then the caption.
        val reportingBody = AdReportingBody(
                title = feedItem.strippedTitle,
                body = feedItem.strippedExcerptText ?: feedItem.subtitle ?: feedItem.caption,
                advertiserName = ad.dfpUnifiedNativeAd?.advertiser ?: ad.advertiserName,
                mediationAdapter = ad.adHolder?.ad?.mediationAdapterClassName
                        ?: ad.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName,
                adImages = feedItem.image?.image ?: feedItem.availableImage?.image,
                clickValue = ad.clickValue,
                impressionValue = ad.impressionValue,
                flintAdId = ad.flintAd?.flint_ad_id,
                orderId = ad.flintAd?.orderId,
                placementId = unitId
        )

        val queryId = ad.adHolder?.ad?.queryId?.toString()
        val channelId = section?.remoteId

        // Only allow image upload for internal users when this is set.
        val shouldAllowImageUpload = !(FlipboardSettings.config.disableAdReportAttachmentUpload && !FlipboardManager.instance.isInternalBuild)

        // The request needs both the query id and the section id. Without them, nothing is sent
        // and an exception is recorded instead.
        if (queryId != null && channelId != null) {
            FlipboardManager.instance.flapClient
                    .adsApi()
                    .reportAd(queryId, channelId, adReportingType.name, shouldAllowImageUpload, reportingBody.wrapper)
                    .observeOnIo()
                    .subscribeOnIo()
                    .doOnNext {
                        onReportSuccess(reportingBody, shouldAllowImageUpload, contentView, ad, adReportingType, it)

                    }
                    .doOnError {
                        onReportError(it)
                    }
                    .subscribe(ResultSubscriber())
        } else {
            recordException(RuntimeException("No queryId To report ad with"))
        }

        // The confirmation snackbar shows right away, whether or not a request was sent or later
        // succeeds.
        ShareHelper.showSnackbarWithCallback(contentView, activity, StringRes.ad_reported_message, null)

    }

    /**
     * Runs after the report API answers. A screenshot and payload upload follows only when the
     * response carries a presigned URL and uploads were allowed.
     */
    private fun onReportSuccess(reportingBody: AdReportingBody,
                                imageUpload: Boolean,
                                contentView: View,
                                ad: FeedItem,
                                reportType: AdReportingType,
                                response: AdReportResponse) {

        log.info("Successfully reported ad %s", reportingBody.toString())

        val uploadUrl = response.presignedUrl
        if (uploadUrl != null && imageUpload) {
            uploadAdReport(uploadUrl, contentView, ad, reportingBody, reportType)
        }
    }

    private fun onReportError(error: Throwable) {
        reportException(error, "Error reporting ad")
    }

    /**
     * Uploads an optional screenshot, the serialized ad and the report metadata to the presigned
     * URL. Any part that cannot be produced is passed as null rather than stopping the upload.
     */
    private fun uploadAdReport(s3Url: String,
                               contentView: View,
                               ad: FeedItem,
                               adInfo: AdReportingBody,
                               reportType: AdReportingType) {

        val context = contentView.context

        // Capture a screenshot unless the ad was reported as irrelevant
        val screenshot: ViewScreenshot? = if (reportType != AdReportingType.irrelevant) {
            ScreenshotHelper.create(context, context.getThemeData(ColorRes.background)).captureView(contentView)
        } else {
            null
        }

        val screenshotFile = screenshot?.let {
            // Builds a fixed file name in the cache directory and adds a slash only when the path
            // lacks one. Each report replaces the previous screenshot file.
            val filePath = buildString {
                append(context.cacheDir.absolutePath)
                if (get(length - 1) != '/') {
                    append("/")
                }
                append("report_ad_screenshot.jpg")
            }
            File(filePath).apply {
                // The old file is deleted first so createNewFile starts from an empty file.
                delete()
                try {
                    createNewFile()
                    ShareHelper.saveBitmapAsJpeg(screenshot.bitmap, this)
                    ScreenshotHelper.release(screenshot)
                } catch (e: IOException) {
                    reportException(e, "Failed to upload ad info to S3")
                    // On a write failure the screenshot is dropped, the upload goes on without it,
                    // and the failure is recorded.
                    return@let null
                }
            }
        }

        // Each body is null when its source is missing or cannot be serialized.
        val screenshotRequestBody = screenshotFile?.asRequestBody("image/jpeg".toMediaType())
        val adJson = JsonSerializer.toJson(ad)?.toJsonRequestBody()
        val metadata = JsonSerializer.toJson(adInfo)?.toJsonRequestBody()

        FlipboardManager.instance
                .flapClient
                .adsApi()
                .postAdInfo(s3Url, VideoSourceResolver.getStoredCookieSet(), screenshotRequestBody, adJson, metadata)
                .observeOnIo()
                .subscribeOnIo()
                .doOnNext {
                    onUploadSuccess(s3Url, it)
                }
                .doOnError {
                    onUploadError(it)
                }
                .subscribe(ResultSubscriber())
    }

    /**
     * Stores the upload URL for the internal ad settings screen. Internal builds also show it in a
     * debug toast.
     */
    private fun onUploadSuccess(s3Url: String, response: UploadResponse) {
        log.info("Successfully uploaded ad info")
        // the internal ad settings' "copy the last ad report" row reads it
        AdSettingsFragment.lastAdReportUrl = s3Url
        if (FlipboardManager.instance.isInternalBuild) {
            AdSettingsFragment.showDebugToast(s3Url)
        }
    }

    /**
     * Records the failure; internal builds also get a toast, since the user already saw the
     * success snackbar.
     */
    private fun onUploadError(error: Throwable) {
        reportException(error, "Error reporting ad")

        if (FlipboardManager.instance.isInternalBuild) {
            AdSettingsFragment.showDebugToast("There was an error uploading the ad payload")
        }
    }

    /**
     * The report button is shown unless the config disables it.
     */
    fun isAdReportButtonEnabled(): Boolean {
        return !FlipboardSettings.config.disableAdReportButton
    }

    /**
     * Opens an action sheet with five report reasons. Each reason opens a confirm dialog, and
     * confirming sends the report. An enter usage event is submitted when the sheet shows, and one
     * exit event is submitted when it is dismissed, with success 1 only if a report was confirmed.
     */
    fun showReportDialog(activity: BaseActivity,
                         section: Section?,
                         ad: FeedItem,
                         contentView: View) {

        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)

        // The ad's query id, when present, identifies the ad in both the exit and enter events.
        ad.adHolder?.ad?.queryId?.let {
            exitEvent.set(UsageEvent.CommonEventData.item_id, it)
        }

        val actionSheet = ActionSheet.FACTORY.create(activity)

        // Captured by the confirm lambda and read by the dismiss listener when the sheet closes.
        var typeSelected = false
        // Builds the confirm dialog for a chosen reason. Cancel closes the whole action sheet, not
        // just the dialog.
        val showReportOptions = { reportType: AdReportingType ->
            AlertDialogBuilder(activity)
                    .setTitleRes(StringRes.report_ad_confirm_title)
                    .setNegativeButton(StringRes.cancel_button) { dialogInterface, i ->
                        onCancelClicked(actionSheet, dialogInterface, i)
                    }
                    .setPositiveButton(StringRes.report_button) { _, _ ->
                        reportAd(activity,
                                section,
                                ad,
                                reportType,
                                contentView)
                        // The method and typeSelected are set before the dismiss call, because
                        // dismissing fires the listener that submits the exit event.
                        exitEvent.set(UsageEvent.CommonEventData.method, reportType.name)
                        typeSelected = true
                        actionSheet.dismiss()
                    }.show()
        }

        actionSheet.addHeaderResource(StringRes.report_ad_title)
        actionSheet.addActionFromResource(StringRes.report_ad_deceptive, showOnlyWhenMenuExpanded = false) {
            showReportOptions(AdReportingType.deceptive)
        }

        actionSheet.addActionFromResource(StringRes.report_ad_broken, showOnlyWhenMenuExpanded = false) {
            showReportOptions(AdReportingType.broken)
        }

        actionSheet.addActionFromResource(StringRes.report_ad_irrelevant, showOnlyWhenMenuExpanded = false) {
            showReportOptions(AdReportingType.irrelevant)
        }

        actionSheet.addActionFromResource(StringRes.report_ad_inappropriate, showOnlyWhenMenuExpanded = false) {
            showReportOptions(AdReportingType.inappropriate)
        }

        actionSheet.addActionFromResource(StringRes.report_ad_fake, showOnlyWhenMenuExpanded = false) {
            showReportOptions(AdReportingType.fake)
        }

        // Submits the exit event once, on dismissal, whether it came from a confirm, a cancel or
        // the user backing out.
        actionSheet.setOnDismissListener {
            onExitOptionSelected(exitEvent, typeSelected, it)
        }

        // The enter event is submitted after the sheet is shown.
        actionSheet.show()
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)

        ad.adHolder?.ad?.queryId?.let {
            enterEvent.set(UsageEvent.CommonEventData.item_id, it)
        }
        enterEvent.submit()
    }

    /**
     * Marks the exit event as a success only when a reason was confirmed, then submits it.
     */
    private fun onExitOptionSelected(exitEvent: UsageEvent,
                                     typeSelected: Boolean,
                                     dialog: DialogInterface) {

        exitEvent.set(UsageEvent.CommonEventData.success, if (typeSelected) 1 else 0)
        exitEvent.submit()
    }

    /**
     * Dismissing the action sheet triggers its dismiss listener, which submits the exit event.
     */
    private fun onCancelClicked(actionSheet: ActionSheet, dialog: DialogInterface, i: Int) {
        actionSheet.dismiss()
    }

}
