package app.mraid

import android.content.Context
import okio.buffer
import okio.source
import java.io.IOException
import java.nio.charset.Charset

/**
 * Utility for loading the MRAID script from assets folder.
 * The script is cached in memory after first access.
 */
object MraidScriptLoader {

    // Used to cache the MRAID script content in memory
    private var scriptCache: String? = null

    /**
     * Loads the MRAID JavaScript code from assets. Uses lazy loading and caching:
     * 1. First checks if script is in cache
     * 2. If not cached, loads from assets folder
     * 3. Caches the loaded content (or the empty string on failure) for future use
     * 4. Returns the cached content on subsequent calls
     *
     * @param context Android context for accessing assets
     * @return The MRAID script content, or empty string if loading fails
     */
    @Synchronized
    fun loadMraidScript(context: Context): String {
        // A failed load caches "" rather than null, so the asset is never retried after an
        // IOException.
        if (scriptCache == null) {
            scriptCache = try {
                context.assets.open("mraid.js").source().buffer().use {
                    it.readString(Charset.forName("UTF-8"))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }
        // The method is synchronized, and the branch above always assigns a non-null value, so
        // this assertion cannot throw.
        return scriptCache!!
    }
}
