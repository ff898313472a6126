/*
 * Holds the shared CookieStore behind an AtomicReference. When a web page starts loading, it
 * copies the cookies the WebView's CookieManager has for that URL into the store, so the FLAP
 * client can send them too.
 */
package flipboard.service

import android.webkit.CookieManager
import flipboard.io.CookieStore
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.atomic.AtomicReference

/** Keeps the cookies of the FLAP client and of the service login web view in step. */
class CookieHelper {
    private val cookieStore = AtomicReference(CookieStore())

    fun getCookieStore(): AtomicReference<CookieStore> = cookieStore

    /** A login page started loading: the cookies the web view holds for it go into the store, so the client sends them too. */
    fun trackPageStart(url: String) {
        // A URL that okhttp cannot parse, or one with no cookies in the WebView, changes nothing.
        val httpUrl = url.toHttpUrlOrNull() ?: return
        val header = CookieManager.getInstance().getCookie(url) ?: return
        // The header looks like "a=1; b=2". Each trimmed part is parsed as a cookie for this URL,
        // and parts that fail to parse are dropped.
        val cookies = header.split(';').mapNotNull { Cookie.parse(httpUrl, it.trim()) }
        // Goes through whichever store the reference holds at call time.
        cookieStore.get().saveFromResponse(httpUrl, cookies)
    }
}
