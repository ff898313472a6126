/*
 * Chooses how a video URL is played and keeps a cached set of video-domain cookies in shared
 * preferences. The playback choice depends on the service or host, the YouTube state, and the
 * config's allowed file extensions and MIME types. A cookie refresh runs a blocking HTTP call on
 * the IO scheduler and saves the set with a timestamp on the main thread; later refreshes compare
 * against that timestamp to skip fetches within one day.
 */
package app.feed

import android.net.Uri
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.service.FlipboardManager as AppManager
import flipboard.service.AppPreferences
import flipboard.service.FlipboardSettings
import rx.ResultSubscriber
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.core.Observable
import okhttp3.Request

object VideoSourceResolver {

    private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)

    enum class PlaybackType(val usageName: String) {
        NATIVE("watchview"),
        YOUTUBE_API("youtubeApi"),
        YOUTUBE_APP("youtubeApp"),
        YOUTUBE_WEBVIEW("youtubeWebview"),
        WEBVIEW("webview"),
        INVALID("invalid")
    }

    @JvmStatic
    fun isPlaybackUnrestricted(): Boolean {
        return !AppManager.instance.getSession().isRestrictedRegion() &&
            !AppManager.instance.getSession().isAgeGated()
    }

    // Keeps the name=value part of every cookie the endpoint sets for the video domain.
    private fun fetchCookieDomains(): Set<String> = Request.Builder()
        .url("https://c.ms.app.example/c")
        .build()
        .let { AppManager.instance.flapClient.okHttpClient.newCall(it).execute() }
        .use { response ->
            val cookieList = mutableListOf<String>()
            // Keeps only Set-Cookie headers whose Domain attribute names the video domain, and
            // only the text before the first ';', which drops attributes such as Path or Expires.
            for (s in response.headers.values("Set-Cookie")) {
                if (s.contains("Domain=ms.app.example")) {
                    cookieList.add(s.split(';')[0])
                }
            }
            // Converting to a set stores a cookie repeated across headers only once.
            cookieList
        }.toSet()

    /**
     * Set and timestamp go in one edit; apply() updates memory at once and writes to disk in the
     * background.
     */
    private fun saveCookieSet(set: Set<String>) {
        val editPrefs = AppPreferences.sharedPreferences.edit()
        editPrefs.putStringSet("pref_key_ftv_c_set", set)
        editPrefs.putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
        editPrefs.apply()
    }

    fun getStoredCookieSet(): Set<String>? {
        return AppPreferences.sharedPreferences.getStringSet("pref_key_ftv_c_set", null)
    }

    /** The stored video-domain cookies ("name=value"), as the video player asks for them. */
    fun getCookies(): Set<String>? = getStoredCookieSet()

    fun refreshCookieSet(forceRefresh: Boolean) {
        if (!AppManager.instance.currentUser.isEnabled()) {
            return
        }
        val lastFetchTimestamp = AppPreferences.sharedPreferences
            .getLong("pref_key_ftv_c_last_fetch_timestamp", 0L)
        // A non-empty set fetched 23 hours ago is kept; one fetched 25 hours ago, an empty or
        // absent set, or forceRefresh triggers a fetch. A missing timestamp reads as 0, so it
        // always counts as stale.
        if (!forceRefresh && getStoredCookieSet()?.isNotEmpty() == true &&
            System.currentTimeMillis() - lastFetchTimestamp < ONE_DAY_MILLIS) {
            return
        }
        // doOnNext runs only when the fetch succeeds, so a failed fetch saves nothing and the old
        // set and timestamp stay.
        Observable.fromCallable { fetchCookieDomains() }
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext(::saveCookieSet)
            .subscribe(ResultSubscriber())
    }

    /**
     * YouTube is checked first, then native support, and only then the host check that picks
     * INVALID instead of WEBVIEW.
     */
    fun resolvePlaybackType(
        videoUrl: String?,
        mimeType: String?,
        service: String?,
        h264Url: String?
    ): PlaybackType {
        if (videoUrl == null) return PlaybackType.INVALID
        val durableUri = Uri.parse(videoUrl)
        val uriHost = durableUri.host
        val isYouTube = service == "youtube" || uriHost?.contains("youtube.com") == true
        return if (isYouTube) {
            when (YouTubeUtils.getYouTubeState()) {
                1 -> PlaybackType.YOUTUBE_APP
                2 -> PlaybackType.YOUTUBE_API
                else -> PlaybackType.YOUTUBE_WEBVIEW
            }
        } else if (h264Url != null || isSupportedVideo(durableUri, mimeType)) {
            // An h264Url alone is enough for native playback, even when the main URL's type is not
            // supported.
            PlaybackType.NATIVE
        } else {
            if (uriHost?.contains("app.example") == true) {
                PlaybackType.INVALID
            } else {
                PlaybackType.WEBVIEW
            }
        }
    }

    /**
     * The path extension is checked first, and the MIME type only if no extension matched.
     * Uri.path excludes the query, so "clip.mp4?x=1" still matches ".mp4", but the suffix match is
     * case-sensitive.
     */
    fun isSupportedVideo(videoUri: Uri, mimeType: String?): Boolean {
        var isSupported = false

        val urlPath = videoUri.path
        if (urlPath != null) {
            for (fileExt in FlipboardSettings.config.allowedVideoFileExtensions.orEmpty()) {
                if (urlPath.endsWith(fileExt)) {
                    isSupported = true
                    break
                }
            }
        }

        if (!isSupported && mimeType != null) {
            isSupported = FlipboardSettings.config.allowedVideoMimeTypes.orEmpty().contains(mimeType)
        }

        return isSupported
    }
}
