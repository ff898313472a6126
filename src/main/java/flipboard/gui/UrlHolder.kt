/*
 * Wraps one URL string and returns it unchanged from getUrl.
 */
package flipboard.gui

class UrlHolder(private val url: String) {
    fun getUrl(): String {
        return url
    }
}
