/*
 * Builds the app's OkHttp client and answers network questions from ConnectivityManager, reporting
 * connect and loss events through a serialized subject. Construction registers this instance as
 * the one the pause interceptor checks, so a later manager replaces an earlier one. pauseNetwork
 * makes requests through that interceptor fail with IOException until resumeNetwork. resumeNetwork
 * also emits a connected event if the device is connected. The data-use answers all derive from
 * status, which reads the mobile_data preference only on metered networks.
 */
package flipboard.io

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/** A change of the device's network, as [NetworkManager.events] reports it. */
sealed class NetworkEvent

/** The device has a network again (or the app's network was resumed). */
object NetworkConnected : NetworkEvent()

/** The device lost its network. */
object NetworkDisconnected : NetworkEvent()

/**
 * An alias, so code that names availability gets the same singleton object as NetworkConnected.
 */
typealias NetworkAvailable = NetworkConnected

/** The interceptors every request of the app goes through. */
object NetworkInterceptors {
    /** Refuses requests while the app's network is paused (app in the background). */
    @JvmStatic
    fun create(): Interceptor = Interceptor { chain ->
        if (pausedManager?.isPaused == true) throw IOException("Network is paused")
        chain.proceed(chain.request())
    }

    /**
     * Volatile because the interceptor reads it on OkHttp's threads while construction sets it on
     * another thread.
     */
    @Volatile
    internal var pausedManager: NetworkManager? = null
}

/**
 * The app's HTTP client and what it knows of the device's network: connected, Wi-Fi or metered,
 * the user's data-use setting ("mobile_data": enabled, ondemand or disabled on metered networks),
 * and the pause the app puts on its network while it is in the background.
 */
class NetworkManager(
    private val prefs: SharedPreferences,
    private val log: (String) -> Unit,
    appInterceptors: List<Interceptor>,
    networkInterceptors: List<Interceptor>,
    context: Context,
    pingIntervalSeconds: Int
) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * toSerialized lets the connectivity callback thread and resumeNetwork emit without
     * overlapping onNext calls.
     */
    private val events = PublishSubject.create<NetworkEvent>().toSerialized()

    /** Epoch millis of the last answer the app had from any server. */
    @Volatile
    var lastLoadTimestamp: Long = 0
        private set

    @Volatile
    var isPaused: Boolean = false
        private set

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .apply {
            appInterceptors.forEach { addInterceptor(it) }
            networkInterceptors.forEach { addNetworkInterceptor(it) }
            // Added after the caller's network interceptors, so it sits nearest the server; a
            // request that throws leaves the timestamp unchanged.
            addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                lastLoadTimestamp = System.currentTimeMillis()
                response
            }
            // An interval of zero or less leaves OkHttp's default of sending no pings.
            if (pingIntervalSeconds > 0) pingInterval(pingIntervalSeconds.toLong(), TimeUnit.SECONDS)
        }
        .build()

    val okHttpClient: OkHttpClient get() = httpClient

    init {
        NetworkInterceptors.pausedManager = this
        // If registration throws, the manager still works, but events then come only from
        // resumeNetwork.
        try {
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    log("network available")
                    events.onNext(NetworkConnected)
                }

                override fun onLost(network: Network) {
                    log("network lost")
                    events.onNext(NetworkDisconnected)
                }
            })
        } catch (e: RuntimeException) {
            log("no network callback: $e")
        }
    }

    private val capabilities: NetworkCapabilities?
        get() = connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }

    /** The device has a network the app may use. */
    val isConnected: Boolean
        get() = connectivity.activeNetworkInfo?.isConnected == true

    /**
     * The same as isConnected; the pause is not taken into account.
     */
    val isOnline: Boolean get() = isConnected

    /** A URL a web view loaded: kept with the other requested URLs for issue reports. */
    fun trackUrl(url: String) = flipboard.service.FlipboardManager.instance.networkTracker.trackNetworkUrl(url)

    fun isOffline(): Boolean = !isConnected

    /**
     * Example: connected while paused gives false, though isConnected stays true.
     */
    val isAvailable: Boolean get() = isConnected && !isPaused

    val isWifi: Boolean
        get() = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    val isMetered: Boolean get() = connectivity.isActiveNetworkMetered

    val networkType: String
        get() = when {
            // Wi-Fi is checked before cellular, so a network with both transports reports "wifi".
            !isConnected -> "none"
            isWifi -> "wifi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "mobile"
            else -> "other"
        }

    /** The data-use setting: "enabled", "ondemand" or "disabled" (applies on metered networks). */
    val reduceDataUseSetting: String
        get() = prefs.getString("mobile_data", "enabled") ?: "enabled"

    /** The data-use setting in force on the current network ("enabled" off metered networks). */
    val status: String
        get() = if (isMetered) reduceDataUseSetting else "enabled"

    /** False when the user turned the network off for metered networks and is on one. */
    val isNetworkEnabled: Boolean get() = status != "disabled"

    /** The user asked to use less data on the current (metered) network. */
    fun isDataRestricted(): Boolean = status != "enabled"

    /** On a metered network the user loads content only on request ("ondemand"), so nothing refreshes by itself. */
    fun isMobileOnDemand(): Boolean = status == "ondemand"

    /** Social content (comments, likes) is loaded only on a network the app may use. */
    val socialEnabled: Boolean get() = isConnected && isNetworkEnabled

    fun events(): Observable<NetworkEvent> = events

    fun networkStates(): Observable<NetworkEvent> = events

    /**
     * Repeated pauses log only once; no event is emitted, and only the interceptor starts refusing
     * requests.
     */
    fun pauseNetwork() {
        if (!isPaused) {
            log("pausing network")
            isPaused = true
        }
    }

    fun resumeNetwork() {
        if (isPaused) {
            log("resuming network")
            isPaused = false
            // NetworkConnected is emitted on resume only when connected, and only after an actual
            // pause.
            if (isConnected) events.onNext(NetworkConnected)
        }
    }

    /** One id for a request, sent as its job id so client and server logs can be matched. */
    fun getRequestId(): String = UUID.randomUUID().toString()

    fun requestBuilder(): Request.Builder = Request.Builder()

    @Throws(IOException::class)
    fun readBody(response: Response): String = response.use { it.body?.string() ?: "" }
}
