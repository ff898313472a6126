package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem

/**
 * In-memory cache of feed items, keyed by section id and item id.
 */
object FeedItemCache {
    /**
     * Holds at most 200 items; the least recently used entry is evicted beyond that.
     */
    private val cache = LruCache<String, FeedItem>(200)

    fun get(sectionId: String?, itemId: String) : FeedItem? {
        return cache[cacheKey(sectionId, itemId)]
    }

    @JvmStatic
    fun putForSection(section: Section?, item: FeedItem) {
        put(section?.remoteId, item)
    }

    /**
     * Put a FeedItem into the cache, using the id of the item and the section id, if available.
     */
    fun put(sectionRemoteId: String?, item: FeedItem) {
        // Items without an id are never cached.
        item.id?.let { itemRemoteId ->
            val key = cacheKey(sectionRemoteId, itemRemoteId)
            cache.put(key, item)
        }
    }

    /**
     * Without a section the key is the bare item id, so "s1" and "a" give "s1|a" while null and
     * "a" give "a".
     */
    private fun cacheKey(sectionRemoteId: String?, itemRemoteId: String): String {
        return listOfNotNull(sectionRemoteId, itemRemoteId).joinToString("|")
    }
}
