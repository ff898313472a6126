/*
 * Holds one shared in-memory cache; clear drops every entry at once.
 */
package cache

import android.util.LruCache

/** Values kept in memory for the signed-in user only (up to 100); emptied on logout. */
class UserCache private constructor() {
    /**
     * Bounded at 100 entries, with the least recently used evicted first.
     */
    private val values = LruCache<String, Any>(100)

    fun clear() {
        values.evictAll()
    }

    companion object {
        private val instance = UserCache()

        @JvmStatic
        fun getInstance(): UserCache = instance
    }
}
