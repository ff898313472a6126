/*
 * Collects usage events, publishes each one to an in-memory stream and sends them over HTTP in
 * batches. The stream set up in init groups events that arrive close together. Each batch is
 * serialized into a form-encoded "data=" body, compressed and posted to usageUrl. A failed or
 * unsuccessful post appends the batch to a newline-delimited cache file, and
 * networkBecameAvailable later reads that file, deletes it and uploads its events again.
 * Subclasses supply serialization, parsing, the URL and the metadata properties, and are told
 * about delivered batches through onUsageEventsSent.
 */
package flipboard.toolbox.usage

import android.content.Context
import rx.ResultSubscriber
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.Subject as SectionsSubject
import io.reactivex.rxjava3.subjects.PublishSubject as SubjectFactory
import app.util.UrlDecoder
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Generic manager to submit usage events.
 *
 * Usage events are submitted to a real-time event bus, can be serialized using [serialize]
 * and cached locally using [addToCache].
 */
abstract class UsageManager protected constructor(
        context: Context,
        private val httpClient: OkHttpClient,
        private val sendToFirebase: (UsageEvent) -> Unit = {},
        private val logToServer: (Throwable, String) -> Unit
) {
    // The cache lives in the app's private files directory; addToCache appends to it and
    // getAndEmptyCache reads it and then deletes it.
    private val usageCacheFile = File(context.filesDir, "usage-events.json")

    /**
     * This subject can be used to observe all real-time [UsageEvent] submitted to the [UsageManager].
     */
    val eventBus: SectionsSubject<UsageEvent> = SubjectFactory.create<UsageEvent>().toSerialized()

    // Running total of request plus response body bytes for uploads that got a response; calls
    // that fail with IOException add nothing.
    val bytesTransferred = AtomicLong()

    abstract fun serialize(usageEvent: Any): String

    // Writes one object into the stream; addToCache writes a newline after each call, so
    // readValues must accept one event per line.
    abstract fun serialize(objects: Any, outputStream: OutputStream)

    abstract fun readValues(inputStream: InputStream): List<UsageEvent>

    abstract val version: String?

    open val activatedVersion: String? get() = null
    open val appMode: String? get() = null
    open val contentGuideEdition: String? get() = null
    open val isInDarkTheme: Boolean get() = false
    open val runningExperiments: String? get() = null
    open val sessionId: String? get() = null
    open val udid: String? get() = null
    open val userId: Long get() = 0
    open val referringCampaign: String? get() = null
    // Read on every upload, so a subclass that uploads anything must override it or building the
    // request throws.
    open val usageUrl: String get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")
    open val variant: String? get() = null
    open val fromBriefing: Boolean? get() = null
    open val networkOperatorName: String? get() = null
    abstract val productType: UsageEvent.ProductType
    open val network: String? get() = null

    // Called from the HTTP callback only after a successful response, and before the batch is
    // recycled.
    abstract fun onUsageEventsSent(usageEvents: List<UsageEvent>)

    /**
     * UTC offset in minutes
     */
    val utcOffsetMinutes: Int = run {
        val calendar = Calendar.getInstance()
        // Both offsets are in milliseconds, e.g. 3600000 + 3600000 = 7200000 ms gives 120 minutes;
        // this is computed once at construction, so later zone changes are not reflected.
        val offsetMillis = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)
        (offsetMillis / 60 / 1000)
    }

    /**
     * Submit a usage event to the real-time event bus
     */
    fun submit(usageEvent: UsageEvent, toFirebase: Boolean) {
        // The bus always receives the event; the flag only decides whether the Firebase callback
        // also runs.
        eventBus.onNext(usageEvent)
        if (toFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    /*
    GROUPING_TIME: Events fired within these number of milliseconds of each other should be grouped together
     */
    init {
        // Each new manager replaces the companion's instance. Below, the buffer closes whenever
        // the debounce fires, which happens after GROUPING_TIME ms with no new event, so events at
        // 0, 400 and 900 ms go out together at about 1900 ms.
        instance = this
        // Send grouped HTTP requests and add them to cache if they go wrong
        eventBus.buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
                .map { usageEvents -> deflate(usageEvents) }
                .subscribe { (usageEvents, bs) -> upload(usageEvents, bs) }
    }

    // Reading and deleting the cache run on the io scheduler. An absent cache yields an empty
    // list, which upload skips, and events that fail again are appended to a fresh cache file.
    fun networkBecameAvailable() {
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map {
                    getAndEmptyCache()
                }
                .map { usageEvents -> deflate(usageEvents) }
                .doOnNext { (usageEvents, bs) -> upload(usageEvents, bs) }
                .subscribe(ResultSubscriber())
    }

    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // serialize receives the whole list here, not one event, and its text is encoded and
        // prefixed with the "data=" form key.
        val dataStr = "data=" + UrlDecoder.encode(serialize(usageEvents as Any))
        val postBodyData = dataStr.toByteArray(Charsets.UTF_8)
        // The result becomes the raw POST body, matching the "deflate" Content-Encoding header set
        // in upload.
        val bs = UrlDecoder.deflate(postBodyData)
        return Pair(usageEvents, bs)
    }

    @Throws(FileNotFoundException::class)
    private fun getAndEmptyCache(): List<UsageEvent> {
        val usageEvents: List<UsageEvent>
        // A missing file means nothing is pending, not an error.
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use { inputStream ->
                usageEvents = readValues(inputStream).toList()
                // The file is deleted right after reading, so these events exist only in memory
                // until upload either delivers them or caches them again.
                usageCacheFile.delete()
            }
        } else {
            usageEvents = emptyList()
        }
        return usageEvents
    }

    private fun upload(usageEvents: List<UsageEvent>, bs: ByteArray) {
        // Skips empty batches, such as those from an empty or absent cache.
        if (usageEvents.isEmpty()) return

        // Build the request and send it
        val request = Request.Builder()
                .url(usageUrl)
                .header("Content-Encoding", "deflate")
                .post(bs.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()))
                .build()
        // The call is asynchronous; the callbacks run later on the HTTP client's threads, after
        // this method has returned.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // On a network failure the batch is kept for the next networkBecameAvailable pass,
                // then recycled.
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }

            override fun onResponse(call: Call, response: Response) {
                // Responses outside 200..299 are cached as well, so a rejected batch is retried
                // later.
                if (!response.isSuccessful) {
                    addToCache(usageEvents)
                } else {
                    onUsageEventsSent(usageEvents)
                }

                // contentLength is -1 when the length is unknown or there is no body; clamping to
                // 0 means 512 request bytes with an unknown response length adds 512.
                val requestBodyBytes = Math.max(0L, response.request.body?.contentLength() ?: -1L)
                val responseBodyBytes = Math.max(0L, response.body?.contentLength() ?: -1L)
                bytesTransferred.addAndGet(requestBodyBytes + responseBodyBytes)
                UsageEvent.recycle(usageEvents)
                // Closing the response body releases its connection.
                response.body?.close()
            }
        })
    }

    /**
     * Cache usage events to a local file (called when events could not be sent)
     */
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        // The method is synchronized so that batches failing at the same time do not interleave
        // their lines in the file.
        try {
            // Passing true opens the file in append mode, which keeps earlier cached batches.
            FileOutputStream(usageCacheFile, true).use { outputStream ->
                for (usageEvent in usageEvents) {
                    serialize(usageEvent as Any, outputStream)
                    outputStream.write('\n'.toInt())
                }
            }
        } catch (e: IOException) {
            // On a write error the events are dropped, and only their category/action pairs are
            // reported.
            this.logToServer(e, "Missed ${usageEvents.size} events: ${usageEvents.map { getSimpleString(it) }}")
        }
    }

    private fun getSimpleString(usageEvent: UsageEvent): String {
        return "${usageEvent.event_category}/${usageEvent.event_action}"
    }

    companion object {
        /** The manager events go to on [UsageEvent.submit]; the last one made. */
        @JvmStatic
        var instance: UsageManager? = null
            private set

        /**
         * Quiet period, in milliseconds, for the debounce in init.
         */
        private const val GROUPING_TIME = 1000L

        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isFlipsterBuild: Boolean, isDebugBuild: Boolean): String {
            // Debug takes precedence over Flipster: ("5.2", 1234, true, true) gives "5.2-1234d",
            // ("5.2", 1234, true, false) gives "5.2-1234b", and neither flag gives "5.2-1234".
            val suffix = when {
                isDebugBuild -> "d"

                isFlipsterBuild -> "b"

                else -> ""
            }
            return versionName + "-" + versionCode + suffix
        }
    }
}
