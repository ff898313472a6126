/*
 * Keeps one shared cookie list for two fixed hosts only: cookies from any other host are dropped,
 * and requests to other hosts get none.
 */
package almevex

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class FlapCookieJar : CookieJar{
    private var cookies : List<Cookie> = emptyList()

    private fun isProductionHost(url: HttpUrl): Boolean {
        return url.host == "prod.newsreader.example" ||
               url.host == "staging.newsreader.example"
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isProductionHost(url)) {
            // Each response replaces the whole stored list rather than merging into it.
            this.cookies = cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isProductionHost(url)) {
            this.cookies
        } else {
            emptyList()
        }
    }
}
