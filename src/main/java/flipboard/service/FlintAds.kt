package flipboard.service

import android.os.Build
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.util.DimensionUtils
import app.util.subscribeOnIo
import flipboard.gui.board.AdHelper
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import app.experiments.ExperimentsManager
import app.bridge.CcpaConsent
import app.bridge.ConversionManager
import app.bridge.GdprConsentManager
import app.feed.LocationHelper
import app.feed.Logger
import app.feed.ShareHelper
import app.feed.VideoSourceResolver
import po.b0_2
import po.d_2
import po.e_2
import po.w_2
import po.z_2
import ri.JsonMapper
import ri.JsonUtil
import vj.m_2
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

object FlintAds {

    private var advertisingId: String? = null
    private var isLimitAdTracking = false
    private var advertisingIdFailures = 0
    private var overrideIndex = 0

    var userIdProvider: (() -> String?)? = null
        private set
    var appVersionProvider: (() -> String?)? = null
        private set
    private var briefingOverrideProvider: (() -> m_2<FlintObject>?)? = null
    private var impressionOverride: ((String, String) -> m_2<FlintObject>?)? = null
    private var fetchOverride: ((url: String) -> m_2<FlintObject>?)? = null

    private val deviceHeaderInterceptor = w_2 { chain ->
        val builder = chain.l().k().k()
        builder.c("locale", Locale.getDefault().toString())
        val service = FlipboardManager.instance
        builder.c("device", service.flapClient.device)
        builder.c("model", service.flapClient.model)
        builder.c("udid", service.udid)
        builder.c("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)
        // Lookup of the advertising id stops after three failures, so a device without Play
        // Services does not retry on every request.
        if (advertisingId == null && advertisingIdFailures < 3) {
            try {
                val advertismentInfo = AdvertisingIdClient.getAdvertisingIdInfo(service.appContext)
                if (advertismentInfo != null) {
                    advertisingId = advertismentInfo.id
                    isLimitAdTracking = advertismentInfo.isLimitAdTrackingEnabled
                }
            } catch (e: Exception) {
                // Each failure counts toward the three-attempt limit.
                if (Logger.main.isEnabled) Log.w(Logger.tag, "Play Services not available", e)
                advertisingIdFailures++
            }
        }
        // With limit ad tracking on, an all-zero UUID is sent in place of the real id, and the
        // flag is sent too.
        advertisingId?.let {
            if (!isLimitAdTracking) {
                builder.c("advertising_id", it)
            } else {
                // The real id is withheld while the user limits ad tracking.
                builder.c("advertising_id", UUID(0, 0).toString())
            }
            builder.c("limit_ad_tracking", isLimitAdTracking.toString())
        }
        val url = builder.d()
        val requestBuilder = chain.l().i().r(url)
        val userAgent = DimensionUtils.userAgentInfo(service.context).first
        userAgent?.let {
            requestBuilder.f("User-Agent", ShareHelper.formatFlipboardAndroidUserAgent(it))
        }
        chain.a(requestBuilder.b())
    }

    /**
     * Interceptors and clients are built on first use, not when this object loads.
     */
    private val briefingInterceptorLazy = lazy(BriefingInterceptorProvider)
    private val flipboardInterceptorLazy = lazy(FlipboardInterceptorProvider)
    private val briefingClientLazy = lazy(BriefingClientProvider)
    private val flipboardClientLazy = lazy(FlipboardClientProvider)
    private val adApiClientLazy = lazy(AdApiClientProvider)
    private val brandSafetyClientLazy = lazy(BrandSafetyClientProvider)

    internal fun getBriefingInterceptor() = briefingInterceptorLazy.value
    internal fun getFlipboardInterceptor() = flipboardInterceptorLazy.value

    private fun getBriefingClient() = briefingClientLazy.value
    private fun getFlipboardClient() = flipboardClientLazy.value
    private fun getAdApiClient() = adApiClientLazy.value
    private fun getBrandSafetyClient() = brandSafetyClientLazy.value

    private val trackingInterceptor = w_2 { chain ->
        val request = chain.l()
        FlipboardManager.instance.networkTracker.trackNetworkUrl(request.k().toString())
        chain.a(request)
    }

    /**
     * True selects the briefing client, false the Flipboard client; each adds different query
     * parameters.
     */
    private fun getClient2(useBriefingToken: Boolean): FlintApi {
        return if (useBriefingToken) getBriefingClient() else getFlipboardClient()
    }

    fun getTrackingInterceptor(): w_2 = trackingInterceptor

    fun getDeviceHeaderInterceptor(): w_2 = deviceHeaderInterceptor

    internal fun createClient(httpClient: z_2, serverBaseUrl: String? = null): hp.v_2.b_2 {
        val builder = hp.v_2.b_2()
        builder.a(ip.h_2.d())
        builder.g(httpClient)
        val baseUrl = serverBaseUrl ?: AdSettings.flintBaseUrl
        // the base url has to end with a slash
        builder.c(if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl)
        builder.b(jp.a_2.g(JsonMapper.getGson()))
        return builder
    }

    @JvmStatic
    fun getAdPromoteStream(id: CharSequence, lineItemId: CharSequence?, filter: CharSequence?, lang: CharSequence?, gateway: Int = 0): m_2<FeedItemStream> {
        return getAdApiClient().getAdPromoteStream(id, lineItemId, filter, lang, gateway)
    }

    @JvmStatic
    fun fetchAd(value: String, timestamp: Long, fromBriefing: Boolean): m_2<FlintObject> {
        // A registered override wins when it returns non-null; on null the real click request is
        // sent.
        fetchOverride?.let {
            val chained = it(value)
            if (chained != null) {
                return chained
            }
        }
        return getClient2(fromBriefing).sendClick(value, timestamp, ExperimentsManager.getRunningExperimentsList())
    }

    @JvmStatic
    fun fetchAdForEvent(value: String, event: String, timestamp: Long, fromBriefing: Boolean, reason: String?): m_2<FlintObject> {
        // A registered override wins when it returns non-null; on null the real impression request
        // is sent.
        impressionOverride?.let {
            val chained = it(value, event)
            if (chained != null) {
                return chained
            }
        }
        return getClient2(fromBriefing).sendImpression(value, event, timestamp, reason, ExperimentsManager.getRunningExperimentsList())
    }

    @JvmStatic
    fun sendMetric(metric: String, duration: Long, timestamp: Long, uniquesDisplayedCount: Int?, engagementCount: Int?, expandMode: Int?, fromBriefing: Boolean): m_2<FlintObject> {
        return getClient2(fromBriefing).sendMetric(
                metric, duration, timestamp, uniquesDisplayedCount, engagementCount, expandMode, ExperimentsManager.getRunningExperimentsList())
    }

    @JvmStatic
    fun fetchAdWithParams(sectionId: String, partnerId: String?, topicIds: List<String>?, pageIndex: Int, impressionValue: String?, impressionEvent: String?, impressionTimestamp: Long?, pagesSinceLastAd: Int?, rootTopic: String?, refresh: Boolean?, fromBriefing: Boolean, isNgl: Boolean, customParams: Map<String, Any>?, canPlaceVideo: Boolean = true, adFormats: String? = null): m_2<FlintObject> {
        val overrideSetting = AdSettings.override
        // rotate through the comma-separated override ids, one per request
        val overrideIds = if (overrideSetting != null) {
            val allFakeAds = overrideSetting.split(",")
            val overrideId = allFakeAds[overrideIndex % allFakeAds.size]
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name, "ad override: " + overrideId)
            }
            overrideIndex++
            overrideId
        } else null
        val lang = AdSettings.getAdTargetingLocale()
        // Video ads are excluded with the "never" filter unless playback is unrestricted and the
        // caller allows video.
        val priceFilter = if (VideoSourceResolver.isPlaybackUnrestricted && canPlaceVideo) null else "never"
        val lastLoadTimestamp = FlipboardManager.instance.networkManager.lastLoadTimestamp
        // Consent strings are sent only when CCPA or GDPR applies; otherwise null.
        val ccpa = if (CcpaConsent.isCcpaEnabled) CcpaConsent.getUsPrivacyString() else null
        val gdpr = if (GdprConsentManager.gdprApplies()) GdprConsentManager.iABTCFString else null
        val latitude = LocationHelper.lastLocation?.latitude
        val longitude = LocationHelper.lastLocation?.longitude
        // The impression override is only called when value, event and timestamp are all present,
        // and its result is discarded.
        impressionValue?.let {
            impressionEvent?.let {
                impressionTimestamp?.let {
                    impressionOverride?.invoke(impressionValue, impressionEvent)
                }
            }
        }
        // A non-null briefing override replaces the feed query entirely, so nothing is logged for
        // it.
        briefingOverrideProvider?.let { provider ->
            val observable = provider()
            if (observable != null) {
                return observable
            }
        }
        val conversionSubId = ConversionManager.conversionSubId
        return getClient2(fromBriefing).queryFeed(sectionId, partnerId, topicIds,
                pageIndex, overrideIds, lang, impressionValue, impressionEvent, impressionTimestamp, pagesSinceLastAd, lastLoadTimestamp, rootTopic, refresh, priceFilter,
                ExperimentsManager.getRunningExperimentsList(), isNgl, ccpa, adFormats, gdpr, customParams?.let { AdHelper.toQueryString(it) },
                latitude, longitude,
                conversionSubId).F {
            // Each received ad is logged after arrival, not before the request.
            logAdReceived(it)
        }
    }

    private fun logAdReceived(flintObject: FlintObject) {
        // Only users listed as debug users have received ads written to the Crashlytics log.
        if (ConfigSettingHolder.configSetting.debugUsers.contains(FlipboardManager.instance.currentUser.uid)) {
            val json = JsonUtil.toJson(flintObject)
            if (json != null) {
                FirebaseCrashlytics.getInstance().log("Flint Ad Received - $json")
            }
        }
    }

    fun fetchBrandSafetyKeys(url: String): m_2<BrandSafetyKeys> {
        // Responses may be served from cache for up to 30 days.
        val cacheControl = d_2.a_2()
                .c(30, TimeUnit.DAYS)
                .a()
        val brandSafetyClient = getBrandSafetyClient()
        val request = b0_2.a_2()
                .c(cacheControl)
                .q(url)
                .b()
        // The blocking call runs on the IO scheduler and the body is parsed as brand-safety keys.
        return subscribeOnIo(m_2.e0(brandSafetyClient.a(request)))
                .f0 { parseBrandSafetyKeys(it) }
    }

    private fun parseBrandSafetyKeys(response: e_2): BrandSafetyKeys {
        val responseBody = response.k()
        // The response body is closed once parsed, even if parsing throws.
        return responseBody.use { JsonMapper.fromJson(it.a()?.a(), BrandSafetyKeys::class.java) }
    }
}
