/*
 * An in-memory OkHttp cookie jar keyed by name, domain and path. Every read and write of the map
 * goes through a synchronized method, and nothing is persisted.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** The cookies of the FLAP client (from its responses and the login web pages), sent back to the hosts they match. */
class CookieStore : CookieJar {
    private val cookies = LinkedHashMap<String, Cookie>()

    /** The cookies that have not expired. */
    @Synchronized
    fun getCookies(): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are pruned on read, so the map shrinks only when cookies are requested.
        cookies.values.removeAll { it.expiresAt < now }
        return cookies.values.toList()
    }

    /** A cookie replaces the one of the same name, domain and path. */
    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A cookie with the same key overwrites the earlier one but keeps that key's place in the
        // LinkedHashMap's insertion order.
        cookies.forEach { this.cookies["${it.name}|${it.domain}|${it.path}"] = it }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = getCookies().filter { it.matches(url) }
}
