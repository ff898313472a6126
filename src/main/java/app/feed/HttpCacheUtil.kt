/*
 * Fetches URLs through a dedicated OkHttp client that adds its own 32 MiB disk cache to the app's
 * network client, and reads back or checks cached responses. The cache and client are built lazily
 * on first use, and building the cache resolves its directory through getCacheDir, which may start
 * deleting the unused storage location. Network reads go through fetchBytes, wrapped in an
 * Observable for background use. readFromCache and hasInCache force a cache-only lookup. prefetch
 * and getCachedBytes both use the internal client, so one warms the cache the other reads.
 */
package app.feed

import android.content.Context
import android.util.Pair
import app.settings2.CacheSettingsFragment
import app.util.deleteRecursively
import app.util.subscribeOnIo
import flipboard.service.FlipboardManager
import rx.ResultValue
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

object HttpCacheUtil {

    /**
     * 32L * 1024 * 1024 = 33,554,432 bytes, stored in "download-cache" under the location
     * getCacheDir picks, with the other location cleared.
     */
    private val cache: Cache by lazy {
        Cache(FlipboardManager.instance.context.getCacheDir("download-cache", true), 32L * 1024 * 1024)
    }

    private val client: OkHttpClient by lazy {
        // newBuilder keeps the base client's pool, dispatcher and interceptors. The additions
        // apply only to this client, and interceptors run in the order added, so
        // CacheControlInterceptor sees each request before the URL rebuild.
        FlipboardManager.instance.networkManager.httpClient.newBuilder().also {
            it.interceptors().add(CacheControlInterceptor())
            // Rebuild each request from the string form of its URL
            it.addInterceptor {
                it.proceed(
                        it.request().let { request ->
                            request.newBuilder().url(request.url.toString()).build()
                        }
                )
            }
            it.cache(cache)
        }.build()
    }

    @JvmStatic
    fun clearCache() {
        cache.evictAll()
    }

    private fun fetchBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        return try {
            // The response is only read when successful; a failed response is closed and
            // returned as null.
            with(client.newCall(Request.Builder().url(url).build()).execute()) {
                if (isSuccessful) {
                    val responseBody = body ?: return null
                    val bytes = responseBody.bytes()
                    // Kotlin's toString on a null MediaType yields the text "null", so the second
                    // element is never null.
                    val contentType = responseBody.contentType().toString()
                    responseBody.close()
                    Pair(bytes, contentType)
                } else {
                    close()
                    null
                }
            }
        } catch (e: IOException) {
            Logger.MAIN.d("getBytes failed for url: $url", e)
            null
        }
    }

    fun Context.getCacheDir(cacheDirName: String, deleteOldCache: Boolean): File {
        val cacheLocation = CacheSettingsFragment.getCacheLocation()
        val internalCacheDir = getDir(cacheDirName, 0)
        // A null external directory (storage unavailable) or an unreadable one leaves only the
        // internal directory usable.
        val externalStorage = getExternalFilesDir(cacheDirName)?.takeIf(File::canRead)

        // Prefer external cache dir (as long as location isn't set to internal) unless it isn't readable
        val cacheDir: File
        val otherDir: File?
        if (externalStorage == null || cacheLocation == CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE) {
            cacheDir = internalCacheDir
            otherDir = externalStorage
        } else {
            cacheDir = externalStorage
            otherDir = internalCacheDir
        }

        // Clear the other location
        if (deleteOldCache) {
            FlipboardManager.instance.runOnIo {
                deleteRecursively(otherDir)
            }
        }

        return cacheDir
    }

    fun readFromCache(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        try {
            // FORCE_CACHE makes OkHttp answer with a 504 and an empty body when nothing usable is
            // cached. That case ends in the empty-bytes check below and returns null. The status
            // code itself is not checked.
            val body = client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()).execute().body
                    ?: return null
            val bytes = body.bytes()
            body.close()
            if (bytes.isNotEmpty()) {
                return Pair(bytes, body.contentType())
            }
        } catch (e: IOException) {
            Logger.MAIN.d("getFromCache failed for url: $url", e)
        }
        return null
    }

    @JvmStatic
    /** Downloads [url] into the cache ahead of time; failures are ignored. */
    fun prefetch(url: String) {
        // Only the side effect matters: the bytes pass through the cached client and are dropped.
        // Giving an error handler keeps failures out of RxJava's global error handler.
        getBytesObservable(url, client).subscribe({}, {})
    }

    @JvmStatic
    fun getCachedBytes(url: String): Pair<ByteArray, MediaType?>? {
        return readFromCache(url, client)
    }

    fun getBytesObservable(url: String, client: OkHttpClient): Observable<ResultValue<Pair<ByteArray, String>>> {
        // Cold stream, so each subscription fetches again. A failed fetch arrives as a ResultValue
        // holding null, since RxJava allows no null items.
        return Observable.just(url).subscribeOnIo().map { ResultValue(fetchBytes(it, client)) }
    }

    fun fetchResponseObservable(url: String, client: OkHttpClient): Observable<ResponseBody> {
        return Observable.just(url).subscribeOnIo().map {
            try {
                // The caller owns the returned body and must close it.
                client.newCall(Request.Builder().url(it).build()).execute().body!!
            } catch (e: IOException) {
                e.printStackTrace()
                // A stream item cannot be null: the failure ends the stream as an error.
                throw e
            }
        }
    }

    fun hasInCache(url: String, client: OkHttpClient): Boolean {
        return try {
            val response = client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()).execute()
            response.close()
            // isSuccessful only reads the status code, so it is still valid after close. A missing
            // entry gives the FORCE_CACHE 504 and so false.
            response.isSuccessful
        } catch (e: IOException) {
            Logger.MAIN.d("hasInCache failed for url: $url", e)
            false
        } catch (e: IllegalArgumentException) {
            Logger.MAIN.d("hasInCache failed for url: $url", e)
            false
        }
    }
}
