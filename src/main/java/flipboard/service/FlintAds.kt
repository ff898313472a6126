/*
 * Sends ad queries, clicks, impressions and metrics to the ad server through Retrofit clients, and
 * fetches brand-safety keys through a cached HTTP client. Each client is built lazily by a
 * provider object on first use. The briefing and Flipboard clients share the device-header and
 * tracking interceptors and differ only in the identity interceptor between them. Every API call
 * picks one of these two by its fromBriefing flag, except the promote stream, which uses the
 * separate ad API client. Optional override lambdas can return an Observable in place of the
 * server call.
 */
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
import okhttp3.Request
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import json.JsonMapper
import json.JsonMapper as JsonUtil
import io.reactivex.rxjava3.core.Observable
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.Retrofit

object FlintAds {

    /**
     * Written by the device-header interceptor on the thread running a request and read by later
     * requests; once it is non-null, the lookup is never run again.
     */
    @Volatile
    private var advertisingId: String? = null
    /**
     * Set by the same lookup as advertisingId; it decides whether the real id or a constant UUID
     * is sent.
     */
    private var isLimitAdTracking = false
    /**
     * Counts lookups that threw; after three, the lookup stops. A null info result is not counted,
     * so it is tried again on the next request.
     */
    private var advertisingIdFailures = 0
    /**
     * Position in the rotating override list. It grows by one on each fetchAdWithParams call while
     * an override is set and is taken modulo the list size.
     */
    private var overrideIndex = 0
    private val log = Logger.get("flint")

    var userIdProvider: (() -> String?)? = null
        private set
    var appVersionProvider: (() -> String?)? = null
        private set
    /**
     * When set and returning a non-null Observable, its result replaces the feed query in
     * fetchAdWithParams.
     */
    private var briefingOverrideProvider: (() -> Observable<FlintObject>?)? = null
    /**
     * Takes the impression value and event; a non-null result short-circuits fetchAdForEvent.
     */
    private var impressionOverride: ((String, String) -> Observable<FlintObject>?)? = null
    /**
     * Takes the click value; a non-null result short-circuits fetchAd.
     */
    private var fetchOverride: ((url: String) -> Observable<FlintObject>?)? = null

    /**
     * Appends locale, device, model, udid and OS version (release and SDK level, e.g. 13/33) to
     * each request, then the advertising id when known, and replaces the User-Agent when one is
     * available.
     */
    private val deviceHeaderInterceptor = Interceptor { chain ->
        val builder = chain.request().url.newBuilder()
        builder.addQueryParameter("locale", Locale.getDefault().toString())
        val service = FlipboardManager.instance
        builder.addQueryParameter("device", service.flapClient.device)
        builder.addQueryParameter("model", service.flapClient.model)
        builder.addQueryParameter("udid", service.getUdid())
        builder.addQueryParameter("os_version", Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT)
        // The Play Services lookup blocks the thread running this request. It is tried only while
        // no id is cached and fewer than three lookups have thrown.
        if (advertisingId == null && advertisingIdFailures < 3) {
            try {
                val advertismentInfo = AdvertisingIdClient.getAdvertisingIdInfo(service.appContext)
                if (advertismentInfo != null) {
                    isLimitAdTracking = advertismentInfo.isLimitAdTrackingEnabled
                    advertisingId = advertismentInfo.id
                }
            } catch (e: Exception) {
                if (Logger.main.isEnabled) Log.w(Logger.tag, "Play Services not available", e)
                advertisingIdFailures++
            }
        }
        // Both parameters are sent only once an id exists. With limit-ad-tracking on, a constant
        // UUID replaces the real id, and limit_ad_tracking=true is sent alongside it.
        advertisingId?.let {
            if (!isLimitAdTracking) {
                builder.addQueryParameter("advertising_id", it)
            } else {
                builder.addQueryParameter("advertising_id", UUID(0, 0).toString())
            }
            builder.addQueryParameter("limit_ad_tracking", isLimitAdTracking.toString())
        }
        val url = builder.build()
        val requestBuilder = chain.request().newBuilder().url(url)
        // Only the first element of the user-agent pair is used; when it is null, the request
        // keeps its existing User-Agent.
        val userAgent = DimensionUtils.getUserAgentInfo(service.context).first
        userAgent?.let {
            requestBuilder.header("User-Agent", ShareHelper.buildUserAgent(it))
        }
        chain.proceed(requestBuilder.build())
    }

    /**
     * Each provider object serves as the lazy initializer, so each client and interceptor is built
     * on first use. Building a client also forces its interceptor's lazy through
     * getBriefingInterceptor or getFlipboardInterceptor.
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

    /**
     * Reports the request URL to the network tracker. The client providers add it last, so it sees
     * the query parameters appended by the earlier interceptors.
     */
    private val trackingInterceptor = Interceptor { chain ->
        val request = chain.request()
        FlipboardManager.instance.networkTracker.trackNetworkUrl(request.url.toString())
        chain.proceed(request)
    }

    /**
     * Selects the briefing client for true and the Flipboard client for false; each is cached
     * after its first use.
     */
    private fun getClient2(useBriefingToken: Boolean): FlintApi {
        return if (useBriefingToken) getBriefingClient() else getFlipboardClient()
    }

    fun getTrackingInterceptor(): Interceptor = trackingInterceptor

    fun getDeviceHeaderInterceptor(): Interceptor = deviceHeaderInterceptor

    /**
     * Returns an unbuilt Retrofit builder with the RxJava3 adapter and the Gson converter already
     * set, so callers finish it with build and create. A null serverBaseUrl falls back to
     * AdSettings.baseUrl.
     */
    internal fun createClient(httpClient: OkHttpClient, serverBaseUrl: String? = null): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        builder.client(httpClient)
        // Retrofit rejects a base URL without a trailing slash, so host/ads becomes host/ads/ and
        // host/ads/ is left as it is.
        val baseUrl = serverBaseUrl ?: AdSettings.baseUrl
        // the base url has to end with a slash
        builder.baseUrl(if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl)
        builder.addConverterFactory(GsonConverterFactory.create(JsonMapper.getGson()))
        return builder
    }

    /**
     * Uses the ad API client, which has none of the device, identity or tracking interceptors, and
     * takes no fromBriefing flag.
     */
    @JvmStatic
    fun getAdPromoteStream(id: CharSequence, lineItemId: CharSequence?, filter: CharSequence?, lang: CharSequence?, gateway: Int = 0): Observable<FeedItemStream> {
        return getAdApiClient().getAdContentUrl(id, lineItemId, filter, lang, gateway)
    }

    /**
     * If fetchOverride yields an Observable, that Observable is returned and no click is sent.
     * Otherwise the click goes to the client chosen by fromBriefing, together with the running
     * experiments.
     */
    @JvmStatic
    fun fetchAd(value: String, timestamp: Long, fromBriefing: Boolean): Observable<FlintObject> {
        fetchOverride?.let {
            val chained = it(value)
            if (chained != null) {
                return chained
            }
        }
        return getClient2(fromBriefing).sendClick(value, timestamp, ExperimentsManager.getRunningExperimentsList())
    }

    /**
     * Same short-circuit as fetchAd, but through impressionOverride keyed on value and event; a
     * null reason is passed through.
     */
    @JvmStatic
    fun fetchAdForEvent(value: String, event: String, timestamp: Long, fromBriefing: Boolean, reason: String?): Observable<FlintObject> {
        impressionOverride?.let {
            val chained = it(value, event)
            if (chained != null) {
                return chained
            }
        }
        return getClient2(fromBriefing).sendImpression(value, event, timestamp, reason, ExperimentsManager.getRunningExperimentsList())
    }

    /**
     * Has no override hook, so it always reaches the server; the nullable counts are forwarded as
     * they are.
     */
    @JvmStatic
    fun sendMetric(metric: String, duration: Long, timestamp: Long, uniquesDisplayedCount: Int?, engagementCount: Int?, expandMode: Int?, fromBriefing: Boolean): Observable<FlintObject> {
        return getClient2(fromBriefing).sendMetric(
                metric, duration, timestamp, uniquesDisplayedCount, engagementCount, expandMode, ExperimentsManager.getRunningExperimentsList())
    }

    /**
     * Gathers targeting state (override ids, locale, price filter, consent strings, last location,
     * conversion sub id), queries the ad feed, and logs each returned object for debug users.
     */
    @JvmStatic
    fun fetchAdWithParams(sectionId: String, partnerId: String?, topicIds: List<String>?, pageIndex: Int, impressionValue: String?, impressionEvent: String?, impressionTimestamp: Long?, pagesSinceLastAd: Int?, rootTopic: String?, refresh: Boolean?, fromBriefing: Boolean, isNgl: Boolean, customParams: Map<String, Any>?, canPlaceVideo: Boolean = true, adFormats: String? = null): Observable<FlintObject> {
        val overrideSetting = AdSettings.override
        // rotate through the comma-separated override ids, one per request
        val overrideIds = if (overrideSetting != null) {
            // With the override "a,b,c", successive calls send a, then b, then c, then a again.
            val allFakeAds = overrideSetting.split(",")
            val overrideId = allFakeAds[overrideIndex % allFakeAds.size]
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name, "ad override: " + overrideId)
            }
            // Advanced before the briefing override check, so the rotation moves on even when that
            // override stops the request.
            overrideIndex++
            overrideId
        } else null
        val lang = AdSettings.getAdTargetingLocale()
        // "never" is sent when playback is restricted or the caller cannot place video; null
        // leaves the filter out.
        val priceFilter = if (VideoSourceResolver.isPlaybackUnrestricted() && canPlaceVideo) null else "never"
        val lastLoadTimestamp = FlipboardManager.instance.networkManager.lastLoadTimestamp
        // Each consent string is sent only when its regime applies; otherwise null is sent.
        val ccpa = if (CcpaConsent.isCcpaEnabled) CcpaConsent.getUsPrivacyString() else null
        val gdpr = if (GdprConsentManager.gdprApplies()) GdprConsentManager.iABTCFString else null
        val latitude = LocationHelper.lastLocation?.latitude
        val longitude = LocationHelper.lastLocation?.longitude
        impressionValue?.let {
            impressionEvent?.let {
                impressionTimestamp?.let {
                    impressionOverride?.invoke(impressionValue, impressionEvent)
                }
            }
        }
        // A briefing override that returns an Observable replaces the whole query, and the
        // targeting values gathered above go unused.
        briefingOverrideProvider?.let { provider ->
            val observable = provider()
            if (observable != null) {
                return observable
            }
        }
        val conversionSubId = ConversionManager.conversionSubId
        // customParams is turned into a query string through AdHelper; a null map sends null.
        return getClient2(fromBriefing).queryFeed(sectionId, partnerId, topicIds,
                pageIndex, overrideIds, AdSettings.orderOverride, impressionValue, impressionEvent, impressionTimestamp, pagesSinceLastAd, FlipboardManager.instance.networkManager.networkType, rootTopic, refresh, priceFilter,
                ExperimentsManager.getRunningExperimentsList(), isNgl, ccpa, adFormats, gdpr, customParams?.let { with(AdHelper) { it.toQueryString() } },
                latitude, longitude,
                conversionSubId).doOnNext {
            logAdReceived(it)
        }
    }

    /**
     * Writes the ad JSON to the Crashlytics log only when the current user's uid is listed among
     * the config's debug users.
     */
    private fun logAdReceived(flintObject: FlintObject) {
        if (FlipboardSettings.config.debugUsers.contains(FlipboardManager.instance.currentUser.uid)) {
            val json = JsonUtil.toJson(flintObject)
            if (json != null) {
                FirebaseCrashlytics.getInstance().log("Flint Ad Received - $json")
            }
        }
    }

    /**
     * maxStale lets the cache answer with a stored reply up to 30 days old without going to the
     * network. The Call is created here but runs only inside map, once the Observable is
     * subscribed.
     */
    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        val cacheControl = CacheControl.Builder()
                .maxStale(30, TimeUnit.DAYS)
                .build()
        val brandSafetyClient = getBrandSafetyClient()
        val request = Request.Builder()
                .cacheControl(cacheControl)
                .url(url)
                .build()
        return subscribeOnIo(Observable.just(brandSafetyClient.newCall(request)))
                .map { parseBrandSafetyKeys(it) }
    }

    /**
     * execute blocks until the reply arrives; use closes the response even if parsing throws.
     */
    private fun parseBrandSafetyKeys(response: Call): BrandSafetyKeys {
        val responseBody = response.execute()
        // A missing body or a null parse result becomes an IOException, which reaches subscribers
        // through onError.
        return responseBody.use { JsonMapper.fromJson(it.body?.string(), BrandSafetyKeys::class.java) } ?: throw java.io.IOException("empty brand-safety reply")
    }
}
