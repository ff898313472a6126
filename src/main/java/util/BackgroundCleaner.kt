/*
 * Clears ImageLoader's in-memory image cache and its movie cache together, in one static call that
 * Java callers can reach.
 */
package util

import kj.ImageLoader

/** Frees memory the app holds for display once it goes to the background. */
object BackgroundCleaner {

    /** Drops the decoded images and the cached GIF movies; they are loaded again when needed. */
    @JvmStatic
    fun run() {
        ImageLoader.clearMemoryCache()
        ImageLoader.movieCache.clear()
    }
}
