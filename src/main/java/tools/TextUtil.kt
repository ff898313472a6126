/*
 * Pulls web URLs out of shared text.
 */
package tools

import android.util.Patterns

/** Text helpers of the share flow. */
object TextUtil {
    /** The web URLs found in [text] from index [startIndex] on, in order. */
    @JvmStatic
    fun getUrlsFromText(text: String, startIndex: Int): List<String> {
        val matcher = Patterns.WEB_URL.matcher(text)
        val urls = ArrayList<String>()
        var from = startIndex
        // find(from) looks for the first match at or after from, and the next search starts at
        // that match's end, so matches never overlap; the guard also stops a startIndex past the
        // end from reaching find.
        while (from < text.length && matcher.find(from)) {
            urls.add(matcher.group())
            from = matcher.end()
        }
        return urls
    }
}
