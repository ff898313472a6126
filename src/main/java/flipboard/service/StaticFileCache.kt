/*
 * Keeps a local copy of one server-hosted static file and hands its bytes out as file-content
 * results wrapped in an Observable. load() first recomputes which cache file matches the current
 * language, locale and user agent. It then either reads that copy or, when online and the copy is
 * missing or stale, sends a conditional request through fetchRemote(). handleResponse() writes
 * fresh data to the cache, and handleFailure() turns any error into the old cached copy, the
 * bundled asset or a refetch request. Validators and the active cache key live in shared
 * preferences, keyed by filename, and that state links calls across app runs.
 */
package flipboard.service

import android.util.Log
import retrofit2.Response
import app.bridge.LocaleManager
import app.feed.Logger
import okhttp3.ResponseBody
import app.time.toMillis
import util.sha1Str
import app.util.subscribeOnIo
import io.reactivex.rxjava3.core.Observable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import okio.sink

class StaticFileCache(private val staticFileInfo: StaticFileInfo) {
    /**
     * Preference keys are built from the filename, so each StaticFileInfo entry keeps its own
     * ETag, Last-Modified and cache key.
     */
    private val etagKey = "ETag-" + staticFileInfo.filename
    private val lastModifiedKey = "LastModified-" + staticFileInfo.filename
    private val cacheKeyKey = "CacheKey-" + staticFileInfo.filename

    /**
     * Both lateinit fields are set by prepareCacheFile(), which the init block runs, so they are
     * ready before any other method reads them.
     */
    private lateinit var cacheKey: String
    private lateinit var cacheFile: File

    /**
     * The content guide takes its language and locale from ContentGuideManager; other files use
     * the device language and effective locale. Both values feed the request and the cache key.
     */
    private val language2: String
        get() = when (staticFileInfo) {
            StaticFileInfo.CONTENT_GUIDE -> ContentGuideManager.getContentGuideLanguage()
            else -> Locale.getDefault().language
        }

    private val locale: String
        get() = when (staticFileInfo) {
            StaticFileInfo.CONTENT_GUIDE -> ContentGuideManager.getContentGuideLocale()
            else -> LocaleManager.getEffectiveLocale()
        }

    init {
        prepareCacheFile()
    }

    /**
     * Stored validators make the request conditional, so an unchanged file comes back as 304 and
     * is not downloaded again.
     */
    private fun fetchRemote(): Observable<AbstractFileContent> {
        val etag: String? = AppPreferences.sharedPreferences.getString(etagKey, null)
        val lastModified: String? = AppPreferences.sharedPreferences.getString(lastModifiedKey, null)

        return FlipboardManager.instance.flapClient.client.getStaticFileWithHeaders(
            staticFileInfo.filename, etag, lastModified,
            language2, locale,
            staticFileInfo.extraParams
        )
            .subscribeOnIo()
            .map { response ->
                handleResponse(response) ?: throw IOException("Empty response")
            }
            .onErrorReturn { throwable ->
                handleFailure(throwable)
            }
    }

    private fun handleResponse(response: Response<*>): AbstractFileContent? {
        val r = response
        // Sanity-test that the network call didn't happen behind a login screen or something
        if (!response.headers().names()
                .contains("X-Flipboard-Server")
            && !response.headers().names().contains("x-amz-meta-flipboard")
        ) {
            // Whoops, we're on a network that requires some form of authentication
            throw IllegalStateException("Response does not have Contoso headers, must have been captured by a login screen on the network")
        }

        // Retrofit fills body() only for 2xx codes, so the error body is the fallback that lets
        // codes such as 418 reach the switch.
        val body = (response.body() ?: response.errorBody()) as ResponseBody?
        if (body != null) {
            return body.use requests@{ body ->
                when (response.code()) {
                    200 -> {
                        // The body is first written to a temp file and then renamed, so a read
                        // that fails partway leaves the existing cache file in place.
                        val tempFile = File(cacheFile.toString() + ".temp")
                        with(tempFile.sink(false)) {
                            this.use { body.source().readAll(this) }
                        }

                        if (cacheFile.exists()) {
                            cacheFile.delete()
                        }
                        if (!tempFile.renameTo(cacheFile)) {
                            throw IOException("Couldn't rename $tempFile to $cacheFile")
                        }

                        // Validators are replaced or removed to match this response, so the next
                        // request never sends an ETag or date that belongs to an older file.
                        val editor = AppPreferences.sharedPreferences.edit()
                        val etag: String? = r.headers().get("Etag")
                        if (etag != null) {
                            editor.putString(etagKey, etag)
                        } else {
                            editor.remove(etagKey)
                        }
                        val lastModified: String? = r.headers().get("Last-Modified")
                        if (lastModified != null) {
                            editor.putString(lastModifiedKey, lastModified)
                        } else {
                            editor.remove(lastModifiedKey)
                        }
                        // Saving the current key lets prepareCacheFile() spot a key change on a
                        // later run and delete this file.
                        editor.putString(cacheKeyKey, cacheKey)
                        editor.apply()

                        if (log.isEnabled) {
                            Log.d(
                                if (log === Logger.MAIN) Logger.baseTag
                                else Logger.baseTag + ": " + log.name, "["
                                        + staticFileInfo.filename + "] File fetched"
                            )
                        }

                        // The result is read back from disk, not from the body, which has already
                        // been consumed by the copy above.
                        return@requests NoRefetchFileContent(readCacheBytes())
                    }

                    304 -> {
                        if (log.isEnabled) {
                            Log.d(
                                if (log === Logger.MAIN) Logger.baseTag
                                else Logger.baseTag + ": " + log.name, "["
                                        + staticFileInfo.filename + "] File fetched, but not modified"
                            )
                        }
                        // Touching the modification time restarts the expiry window in
                        // isCacheExpired. Without it, every load would keep sending conditional
                        // requests. The false flag is used only on this path; the fallback paths
                        // pass true.
                        cacheFile.setLastModified(System.currentTimeMillis())
                        return@requests ScheduledFileFetch(readCacheBytes(), false)
                    }

                    418 -> {
                        // Header set when the service is in maintenance mode
                        var reason: String? = r.headers()
                            .get("X-Flipboard-Reason")
                        // A blank or missing reason header falls back to a fixed message, which
                        // becomes the IOException text seen by handleFailure().
                        reason = if (reason.isNullOrBlank()) "Service down for maintenance" else reason

                        throw IOException(reason)
                    }

                    else -> {
                        throw IOException("Unexpected HTTP response")
                    }
                }
            }
        }
        return null
    }

    private fun handleFailure(e: Throwable?): AbstractFileContent {
        // With no cache file and no bundled asset there is nothing to read, so the caller gets a
        // RefetchRequest instead of null bytes.
        if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
            if (log.isEnabled) {
                if (e == null) {
                    Log.d(
                        if (log === Logger.MAIN) Logger.baseTag
                        else Logger.baseTag + ": " + log.name, "["
                                + staticFileInfo.filename + "] Failed"
                                + " to fetch file, with no other copies available :("
                    )
                } else {
                    Log.d(
                        if (log === Logger.MAIN) Logger.baseTag
                        else Logger.baseTag + ": " + log.name, "["
                                + staticFileInfo.filename + "] Failed"
                                + " to fetch file, with no other copies available :(", e
                    )
                }
            }

            // No other copies exist
            return RefetchRequest()
        }

        if (log.isEnabled) {
            if (e == null) {
                Log.d(
                    if (log === Logger.MAIN) Logger.baseTag
                    else Logger.baseTag + ": " + log.name,
                    ("[" + staticFileInfo.filename
                            + "] Failed to fetch file, using "
                            + (if (cacheFile.exists()) "old cached" else "bundled") + " copy")
                )
            } else {
                Log.d(
                    if (log === Logger.MAIN) Logger.baseTag
                    else Logger.baseTag + ": " + log.name,
                    ("[" + staticFileInfo.filename
                            + "] Failed to fetch file, using "
                            + (if (cacheFile.exists()) "old cached" else "bundled") + " copy"), e
                )
            }
        }
        // readCacheBytes() prefers the cache file and falls back to the bundled asset, matching
        // the "old cached" or "bundled" wording in the log.
        return ScheduledFileFetch(readCacheBytes(), true)
    }

    private val isCacheExpired: Boolean
        get() {
            // A configured duration of zero or less falls back to one hour. Example: with the
            // setting at 0, the file expires 3,600,000 ms after its last write or 304 touch.
            val cacheDuration = if (FlipboardSettings.config
                    .refetchSectionsAndConfigJSONBackgroundDuration > 0
            )
                FlipboardSettings.config
                    .refetchSectionsAndConfigJSONBackgroundDuration.toMillis()
            else
                3600000L // one hour

            // On a data-restricted network the window is at least one day. Example: a one-hour
            // setting becomes 86,400,000 ms, so a file touched two hours ago is still fresh; an
            // unrestricted network would refetch it.
            val extendedDuration =
                if (FlipboardManager.instance.networkManager.isDataRestricted())
                    maxOf(cacheDuration, 86400000L) // at least one day
                else cacheDuration

            val lastModified: Long = (System.currentTimeMillis() - cacheFile.lastModified())
            return lastModified >= extendedDuration
        }

    /**
     * Returns null when there is no source or when reading throws an IOException, which is logged.
     * Callers pass that null on inside the content object.
     */
    private fun readCacheBytes(): ByteArray? {
        try {
            val stream = getStaticFileStream()
            if (stream == null) return null

            // The buffer is sized from available(), and readFully() fills exactly that many bytes.
            val data = ByteArray(stream.available())

            stream.use { instream ->
                val f = DataInputStream(instream)
                f.readFully(data)
            }

            return data
        } catch (e: IOException) {
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.MAIN) Logger.baseTag
                    else Logger.baseTag + ": " + log.name,
                    "["
                            + staticFileInfo.filename + "] Failed"
                            + " to load "
                            + (if (cacheFile.exists()) "cached" else "bundled")
                            + " file", e
                )
            }
        }
        return null
    }

    private fun prepareCacheFile() {
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.baseTag
                else Logger.baseTag + ": " + log.name,
                ("[" + staticFileInfo.filename + "] setting up cache file for "
                        + "lang=" + language2 + ", "
                        + "locale=" + locale + ", "
                        + "version=" + FlipboardManager.instance.flapClient.userAgent)
            )
        }

        // The key hashes filename, language, locale and user agent. Changing any one of them, for
        // example after an app update or a locale switch, gives a new cache filename.
        cacheKey = sha1Str(
            (staticFileInfo.filename + "-" + language2 + "-"
                    + locale + "-" + FlipboardManager.instance.flapClient.userAgent)
        )
        cacheFile = File(FlipboardManager.instance.sharedDir, cacheKey)
        val oldCacheKey: String? = AppPreferences.sharedPreferences.getString(cacheKeyKey, null)
        if (oldCacheKey != null) {
            // The old validators describe the previous file; if they were kept, the server could
            // answer 304 for a file that does not exist under the new key.
            if (oldCacheKey != cacheKey) {
                if (log.isEnabled) {
                    Log.d(
                        if (log === Logger.MAIN) Logger.baseTag
                        else Logger.baseTag + ": " + log.name, "["
                                + staticFileInfo.filename + "] Old cache file found, deleting..."
                    )
                }

                val editor = AppPreferences.sharedPreferences.edit()
                editor.remove(etagKey)
                editor.remove(lastModifiedKey)
                editor.remove(cacheKeyKey)
                editor.apply()

                // Clean up any old cache files to save space
                File(
                    FlipboardManager.instance.sharedDir,
                    oldCacheKey
                ).delete()
            }
        }
    }

    /**
     * prepareCacheFile() runs again on every load, so a language or locale change since
     * construction moves to the right cache file before the checks below.
     */
    fun load(): Observable<out AbstractFileContent> {
        prepareCacheFile()

        val shouldFetchCache = FlipboardManager.instance.networkManager.isConnected
        // When offline, an expired or missing cache never triggers a fetch; the code falls through
        // to the local-copy checks.
        if (shouldFetchCache) {
            if (!cacheFile.exists() || isCacheExpired) {
                // If no cache copies exist, they will be fetched regardless
                return fetchRemote()
            }
        }

        if (!cacheFile.exists() && staticFileInfo.bundledAssetPath == null) {
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.MAIN) Logger.baseTag
                    else Logger.baseTag + ": " + log.name, "["
                            + staticFileInfo.filename + "] No network and no copies available :("
                )
            }
            // Offline with no cache file and no bundled asset, the caller is told to refetch
            // later.
            return Observable.just<RefetchRequest>(RefetchRequest())
        }

        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.baseTag
                else Logger.baseTag + ": " + log.name,
                ("[" + staticFileInfo.filename + "] Using "
                        + (if (cacheFile.exists()) "cached" else "bundled")
                        + " copy (network available = " + FlipboardManager.instance
                    .networkManager.isConnected
                        + ", cache file exists = " + cacheFile.exists()
                        + ", cache file expired = " + isCacheExpired
                        + ", bundled file exists = " + (staticFileInfo.bundledAssetPath != null)
                        + ")")
            )
        }
        // Reaching this point means a local source exists: either a fresh cache file, or an
        // offline device with a cache file or bundled asset.
        return Observable.just<ScheduledFileFetch>(ScheduledFileFetch(readCacheBytes(), true))
    }

    /**
     * Returns the fallback file stream, or null if there isn't one.
     * The fallback file is either an existing cache copy or a bundled asset.
     */
    private fun getStaticFileStream(): InputStream? {
        if (cacheFile.exists()) {
            val path = cacheFile
            return FileInputStream(path)
        }

        val bundledAssetPath = staticFileInfo.bundledAssetPath
        if (bundledAssetPath != null) {
            val assetManager = FlipboardManager.instance.assets
            return assetManager.open(bundledAssetPath)
        }

        return null
    }

    companion object {
        val log = Logger.create("static", false)
        /**
         * Caches one instance per StaticFileInfo so every caller shares the same cache file and
         * preference state.
         */
        private val instances = LinkedHashMap<StaticFileInfo, StaticFileCache>()

        /**
         * Creates the instance lazily on first request; constructing it runs prepareCacheFile() at
         * once.
         */
        fun get(staticFileInfo: StaticFileInfo): StaticFileCache {
            var instance = instances[staticFileInfo]
            if (instance == null) {
                instance = StaticFileCache(staticFileInfo)
                instances.put(staticFileInfo, instance)
            }
            return instance
        }
    }
}
