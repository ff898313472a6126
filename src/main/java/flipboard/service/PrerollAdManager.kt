/*
 * Decides whether a video gets a pre-roll ad and, if so, fetches one from the Flint ad service and
 * turns it into an IMA ad tag URI. getPrerollAd runs the pacing checks when it is called and
 * returns an Observable that does the fetch only once subscribed, then emits a PrerollInfo and
 * completes. Player callbacks (onAdEvent, onVideoChanged) and activity-stop events registered by
 * subscribe update the shared state that those checks read: adStarted, adStartTimeMillis,
 * adPlaying and pendingRequest.
 */
package flipboard.service

import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import app.feed.AdLoaderHelper
import app.feed.Logger
import app.feed.VideoAdTagBuilder
import app.feed.recordException
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys as AdTargeting
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.internal.operators.observable.ObservableCreate
import rx.ResultSubscriber
import app.util.ActivityTracker
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

object PrerollAdManager {
    private val logger: Logger = Logger.getOrCreate("preroll_video_ad_manager")
    /**
     * Holds the in-flight Flint fetch; while it is non-null, new requests are refused until
     * doFinally clears it.
     */
    private var pendingRequest: Disposable? = null
    /**
     * Last playing flag the player passed to onAdEvent; onVideoChanged reads it.
     */
    private var adPlaying = false
    /**
     * Set by a STARTED event and cleared by an activity stop or a mid-ad video change; while
     * false, the next request skips the pacing checks and the random roll.
     */
    private var adStarted = false
    /**
     * Wall-clock time of the last STARTED event, used for the frequency cap.
     */
    private var adStartTimeMillis = 0L

    /**
     * Returns null when brand safety is off. Otherwise it packs the item's tags, keywords,
     * adjacent topics and video URL (h264URL preferred) into targeting; the last value is whether
     * the tags contain "b:clean", or null when the item has no tags.
     */
    fun buildAdParams(item: FeedItem): AdTargeting? {
        return if (AdHelper.isBrandSafetyEnabled(FlipboardManager.instance.isBoxer)) {
            val videoUrl = item.h264URL ?: item.videoUrl
            val brandSafetyTags = item.brandSafetyTags
            AdTargeting(
                    brandSafetyTags,
                    item.brandSafetyKeywords.toSet(),
                    item.brandSafetyAdjacentTopics.toSet(),
                    setOfNotNull(videoUrl),
                    videoUrl,
                    if (brandSafetyTags.isNotEmpty()) brandSafetyTags.contains("b:clean") else null
            )
        } else {
            null
        }
    }

    private var subscribed = false

    fun subscribe() {
        // Repeated calls do nothing, so the lifecycle stream is subscribed to only once; the
        // returned disposable is dropped, so that subscription is never disposed here.
        if (subscribed) {
            return
        }

        ActivityTracker.events
                .doOnNext { onLifecycleEvent(it) }
                .subscribe()

        subscribed = true
    }

    private fun onLifecycleEvent(event: ActivityTracker.ActivityEvent) {
        // A stopped activity clears adStarted, so the next video goes down the first_video path
        // and requests an ad.
        if (event is ActivityTracker.ActivityEvent.ActivityStopped) {
            // reset state
            logger.d("app foregrounded")
            adStarted = false
        }
    }

    fun onAdEvent(event: AdEvent, adPlaying: Boolean) {
        this.adPlaying = adPlaying
        // AD_PROGRESS is left out of the log because the player sends it repeatedly during
        // playback.
        if (event.type != AdEventType.AD_PROGRESS) {
            logger.d("ad event: ${event.type.name}")
            event.adData?.let { adData ->
                logger.d("ad event log: $adData")
            }
        }

        // Stamps the start time for the frequency cap and marks that an ad has run.
        if (event.type == AdEventType.STARTED) {
            adStartTimeMillis = System.currentTimeMillis()
            adStarted = true
        }
    }

    fun onVideoChanged() {
        // Leaving a video mid-ad resets adStarted, so the replacement video takes the first_video
        // path instead of being capped.
        if (adPlaying) {
            adPlaying = false
            adStarted = false
            logger.d("video changed while playing ad, next video will have guaranteed ad")
        }
    }

    /** The video screen's call before it requests a pre-roll for a new video ([onVideoChanged]). */
    fun clear() = onVideoChanged()

    fun getPrerollAd(section: Section, item: FeedItem): Observable<PrerollInfo> {
        // While no ad has started, adStartTimeMillis can be 0 and this value is huge, but it is
        // read only after the adStarted check.
        val elapsedSecondsSinceLastAd = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - adStartTimeMillis)

        // The checks run in order and the first match wins; only first_video and a winning roll
        // set shouldRequest. Example: an ad that started 90 s ago with a 120 s minimum gives
        // frequency_cap without any roll.
        val (shouldRequest, prerollInfo) = if (pendingRequest != null) {
            logger.d("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
            false to PrerollInfo(UsageEvent.PrerollReason.pre_roll_fetch_in_progress)
        } else if (!AdHelper.isAdVersionSupported(FlipboardSettings.config.prerollVideoMinAppVersion, false)) {
            logger.d("[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.3.0 (requires ${FlipboardSettings.config.prerollVideoMinAppVersion})")
            false to PrerollInfo(UsageEvent.PrerollReason.incompatible_app_version)
        } else if (item.duration > 0 && item.duration < FlipboardSettings.config.prerollVideoAdMinContentDuration) {
            logger.d("[tryToLoadAd] skip since video duration is under given threshold of ${FlipboardSettings.config.prerollVideoAdMinContentDuration}")
            false to PrerollInfo(UsageEvent.PrerollReason.duration_threshold)
        } else if (!adStarted) {
            logger.d("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
            true to PrerollInfo(UsageEvent.PrerollReason.first_video)
        } else if (elapsedSecondsSinceLastAd < FlipboardSettings.config.prerollVideoAdPacingMinSecondsBetweenAds) {
            logger.d("[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $elapsedSecondsSinceLastAd (requires >= ${FlipboardSettings.config.prerollVideoAdPacingMinSecondsBetweenAds})")
            false to PrerollInfo(UsageEvent.PrerollReason.frequency_cap)
        } else {
            // roll 1..100 against the configured percentage
            val roll = (1..100).random()
            // Example: with the percentage at 30, a roll of 25 requests an ad and a roll of 31
            // does not; at 0 no roll requests one, and at 100 every roll does.
            if (roll <= FlipboardSettings.config.prerollVideoAdPacingPercentToCallAd) {
                logger.d("[tryToLoadAd] fetching pre-roll video ad, rolled a $roll (requires <= ${FlipboardSettings.config.prerollVideoAdPacingPercentToCallAd} to load ad)")
                true to PrerollInfo(UsageEvent.PrerollReason.show_ad)
            } else {
                logger.d("[tryToLoadAd] lucky! no ad! rolled a $roll (requires <= ${FlipboardSettings.config.prerollVideoAdPacingPercentToCallAd} to load ad)")
                false to PrerollInfo(UsageEvent.PrerollReason.dont_show_ad)
            }
        }

        // The decision above is fixed at call time; the network fetch starts only when the
        // returned Observable is subscribed.
        return ObservableCreate<PrerollInfo> { emitter -> requestPrerollAd(shouldRequest, item, section, prerollInfo, emitter) }
    }

    private fun requestPrerollAd(shouldRequest: Boolean, item: FeedItem, section: Section, prerollInfo: PrerollInfo, emitter: ObservableEmitter<PrerollInfo>) {
        if (shouldRequest) {
            val adTargeting = buildAdParams(item)
            // Storing the subscription makes getPrerollAd refuse overlapping fetches. The fetch
            // runs on IO and its result is handled on the main thread.
            pendingRequest = FlintAds.fetchAdWithParams(
                    section.remoteId,
                    null, null, 0, null, null, null, null, null, null,
                    FlipboardManager.instance.isBoxer,
                    true,
                    AdHelper.buildAdTargeting(
                            section.isSpecialFeed,
                            FlipboardManager.instance.isBoxer,
                            0,
                            true,
                            section.meta.adHints?.let { AdLoaderHelper.findDfpUnit(it) },
                            adTargeting
                    ),
                    adFormats = "preroll"
            )
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext { checkAdsPresent(it) }
                    .map { firstAd(it) }
                    .doOnNext { onFlintAdLoaded(section, item, adTargeting, prerollInfo, emitter, it) }
                    .doOnError { onFlintAdFailed(section, item, adTargeting, prerollInfo, emitter, it) }
                    .doFinally { clearPendingRequest() }
                    .subscribeWith(ResultSubscriber())

        } else {
            // A declined request emits its reason at once, with no ad tag.
            emitter.onNext(prerollInfo)
            emitter.onComplete()
        }
    }

    /**
     * Throws on a null or empty ad list, so the error path handles it like a failed request and
     * falls back to a tag with no Flint ad. It also guarantees that firstAd finds an element at
     * index 0.
     */
    private fun checkAdsPresent(result: FlintObject) {
        val firstAd = result.ads
        if (firstAd == null || firstAd.isEmpty()) {
            throw IllegalStateException("No ads in result object")
        }
    }

    private fun firstAd(result: FlintObject): Ad = result.ads[0]

    private fun onFlintAdLoaded(
            section: Section,
            item: FeedItem,
            adTargeting: AdTargeting?,
            prerollInfo: PrerollInfo,
            emitter: ObservableEmitter<PrerollInfo>,
            ad: Ad
    ) {
        logger.d("[tryToLoadAd] received a flint ad -- type: ${ad.ad_type}, subtype: ${ad.sub_type}")

        // On success the caller's PrerollInfo is changed in place to carry the URI. On failure a
        // new PrerollInfo reports failed_to_create_tag and replaces the original reason.
        val uri = VideoAdTagBuilder.buildPrerollUri(section, item, ad, adTargeting)
        if (uri != null) {
            logger.d("[tryToLoadAd] IMA ad tag URI created successfully: $uri")
            prerollInfo.adTagUri = uri
            emitter.onNext(prerollInfo)
        } else {
            logger.d("[tryToLoadAd] failed to create IMA ad tag URI")
            emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
        }
        // Both branches complete, so the subscriber gets one value followed by completion.
        emitter.onComplete()
    }

    private fun onFlintAdFailed(
            section: Section,
            item: FeedItem,
            adTargeting: AdTargeting?,
            prerollInfo: PrerollInfo,
            emitter: ObservableEmitter<PrerollInfo>,
            throwable: Throwable
    ) {
        // The error never reaches the emitter. A URI is built without a Flint ad and emitted like
        // a success, so subscribers see completion rather than an error.
        logger.d("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", throwable)

        val uri = VideoAdTagBuilder.buildPrerollUri(section, item, null, adTargeting)
        if (uri != null) {
            logger.d("[tryToLoadAd] fallback IMA ad tag URI created successfully: $uri")
            prerollInfo.adTagUri = uri
            emitter.onNext(prerollInfo)
        } else {
            logger.d("[tryToLoadAd] failed to create fallback IMA ad tag URI")
            emitter.onNext(PrerollInfo(UsageEvent.PrerollReason.failed_to_create_tag))
        }
        emitter.onComplete()

        throwable.recordException("preroll_video_ad_manager: Flint request failed")
    }

    /**
     * Runs from doFinally after success, error or disposal, which lets the next fetch start.
     */
    private fun clearPendingRequest() {
        pendingRequest = null
    }
}
