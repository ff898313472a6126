/*
 * Fetches social activity for feed items by id and attaches it to those items. When there is no
 * connection or data use is restricted, it answers from a local cache instead. fetchActivity first
 * claims each id in fetchingIds so that overlapping calls skip ids already in flight. It then
 * either serves the ids from the cache or requests them, storing each downloaded item as JSON
 * before handing the result to the callback. Claims end after a delay once the request terminates,
 * or at once on the cache path, and the companion builds id-to-item maps and prefetches activity
 * for groups near a position.
 */
package flipboard.service

import android.util.ArrayMap
import flipboard.gui.section.Group
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import json.JsonMapper
import com.google.gson.reflect.TypeToken as TypeReference
import app.feed.Logger
import rx.ResultSubscriber
import app.util.subscribeOnIo
import app.time.toMillis
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ActivityFetcher {

    /**
     * Ids claimed by a request in flight or just finished; putIfAbsent is an atomic claim, so two
     * callers never both fetch the same id.
     */
    private val fetchingIds = ConcurrentHashMap<String, String>()

    // Cache of the most recently downloaded activity items, kept as JSON strings
    private val cache = Collections.synchronizedMap(LruMap())

    /**
     * The third constructor argument makes this access-ordered, so reads move an entry to the end,
     * and removeEldestEntry drops the least recently used entry once more than 1000 are held.
     */
    private class LruMap : LinkedHashMap<String, String>(100, 1f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            return size > 1000
        }
    }

    /**
     * Returns one entry per id: a parsed cached item with ttl 60, or for an uncached id an item
     * built from just the id with ttl 10. An id whose cached JSON fails to parse yields null,
     * which mapNotNull drops. On empty input the callback is never invoked.
     */
    private fun fetchFromCache(ids: List<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        if (ids.isEmpty()) {
            return
        }
        var numFromCache = 0
        val resultItems = ids.mapNotNull { id ->
            val cachedJSON = cache[id]
            if (cachedJSON != null) {
                val parsed = JsonMapper.fromJson(cachedJSON, object : TypeReference<CommentaryResult.Item<FeedItem>>() {})
                if (parsed != null) {
                    numFromCache++
                    // Cached copies get a low ttl, whatever the ttl was when downloaded
                    parsed.ttl = 60
                }
                parsed
            } else {
                CommentaryResult.Item<FeedItem>(id, ttl = 10)
            }
        }
        if (numFromCache > 0) {
            logger.d("found $numFromCache cached entries of ${ids.size}")
        }
        onFetchSuccess(CommentaryResult(resultItems))
    }

    private fun cacheResults(result: CommentaryResult<FeedItem>) {
        result.items.forEach { item ->
            // Results are stored serialized to String rather than as object references
            cache[item.id] = JsonMapper.toJson(item)
        }
    }

    /**
     * Ids containing "synthetic" or already claimed by another call are skipped; if none remain,
     * the callback gets an empty CommentaryResult right away and nothing is requested.
     */
    fun fetchActivity(ids: Collection<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        // Filter out ids that are already getting fetched
        val idsToFetch = ids.mapNotNull { id ->
            when {
                // Ignore synthetic tiles
                id.contains("synthetic") -> null

                fetchingIds.putIfAbsent(id, id) == null -> id

                else -> null
            }
        }

        logger.d("${idsToFetch.size} of ${ids.size} ids need fetching")
        if (idsToFetch.isEmpty()) {
            onFetchSuccess(CommentaryResult())
            return
        }

        // If we don't have a connection, try to return things from cache
        if (!FlipboardManager.instance.networkManager.isConnected) {
            // No request will run, so the claims are dropped now; otherwise these ids would stay
            // claimed and every later call would skip them.
            fetchingIds.keys.removeAll(idsToFetch)
            logger.d("not fetching activity for ${idsToFetch.size} items, no connection")
            fetchFromCache(idsToFetch, onFetchSuccess)
            return
        }
        if (FlipboardManager.instance.networkManager.isDataRestricted()) {
            fetchingIds.keys.removeAll(idsToFetch)
            logger.d("not fetching activity for ${idsToFetch.size} items, no wifi")
            fetchFromCache(idsToFetch, onFetchSuccess)
            return
        }

        logger.d("fetching activity for ${idsToFetch.size} items")
        // doOnNext caches and then delivers each result, and doOnTerminate releases the claims
        // whether the request completes or fails.
        FlipboardManager.instance.flapClient.client.getActivity(idsToFetch)
            .subscribeOnIo()
            .doOnNext { result ->
                handleFetchResult(onFetchSuccess, result)
            }
            .doOnTerminate {
                // Ids are released on completion or error.
                releaseIds(idsToFetch)
            }
            .subscribe(ResultSubscriber())
    }

    /**
     * The removal is posted with a delay of 1000, so the ids stay claimed for that extra time
     * after the request ends and calls in that window skip them.
     */
    private fun releaseIds(idsToFetch: List<String>) {
        // Remove from the fetching set after an extra delay

        FlipboardManager.instance.postDelayedRunnable(1000) {
            fetchingIds.keys.removeAll(idsToFetch)
        }
    }

    private fun handleFetchResult(
            onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit,
            result: CommentaryResult<FeedItem>?
    ) {
        // A null result is dropped: nothing is cached and the callback is not called.
        result ?: return
        cacheResults(result)
        onFetchSuccess(result)
    }

    /**
     * Each returned item's expiry is its ttl passed through toMillis plus the time the callback
     * runs, so a cached copy's expiry is currentTime plus toMillis(60). Returned ids with no
     * matching entry in itemMap are only logged.
     */
    fun fetchForItems(itemMap: Map<String, FeedItem>) {
        fetchActivity(itemMap.keys) { result ->
            logger.d("result ${result.items}")
            val currentTime = System.currentTimeMillis()
            result.items.forEach { activityItem: CommentaryResult.Item<FeedItem> ->
                val fetchedItem: FeedItem? = itemMap[activityItem.id]
                if (fetchedItem == null) {
                    logger.d("null item for ${activityItem.id}")
                } else {
                    fetchedItem.setActivity(activityItem, activityItem.ttl.toMillis() + currentTime)
                }
            }
        }
    }

    companion object {
        private val logger = Logger.getOrCreate("activity")

        /**
         * Keeps only items that canFetchActivity and shouldFetchActivity at the current time,
         * keyed by socialActivityId, or by the section's socialId when isTodayFeed is true. Items
         * without a key are skipped, and a later item with the same key replaces an earlier one.
         * With includeSubItems, each item's refersTo and child items join the list first.
         */
        fun collectItemsByActivityId(
                items: List<FeedItem>,
                includeSubItems: Boolean,
                isTodayFeed: Boolean = false
        ): Map<String, FeedItem> {
            if (items.isEmpty()) {
                return emptyMap()
            }

            // Add all the referred items and sub items to collect all items together
            val allItems = if (includeSubItems) {
                val refersToItems = items.mapNotNull { item ->
                    item.refersTo
                }
                val subItems = items.flatMap { item ->
                    item.items ?: emptyList()
                }
                items + refersToItems + subItems
            } else {
                items
            }

            val currentTimeMillis = System.currentTimeMillis()
            // In a today feed, fetch activity for the section and use the socialId as the
            // key rather than the activity id
            return allItems.fold(ArrayMap<String, FeedItem>()) { itemMap, item ->
                if (item.canFetchActivity() && item.shouldFetchActivity(currentTimeMillis)) {
                    if (isTodayFeed) {
                        item.section?.socialId?.let {
                            itemMap[it] = item
                        }
                    } else {
                        item.socialActivityId?.let {
                            itemMap[it] = item
                        }
                    }
                }

                // Cross posts are checked for every collected item and are always keyed by their
                // own socialActivityId, whatever isTodayFeed is.
                item.crossPosts?.forEach { crossPost ->
                    if (crossPost.canFetchActivity() && crossPost.shouldFetchActivity(currentTimeMillis)) {
                        crossPost.socialActivityId?.let { crossPostId ->
                            itemMap[crossPostId] = crossPost
                        }
                    }
                }

                itemMap
            }
        }

        fun prefetchAround(i: Int, groups: List<Group>) {
            val startIndex = (i - 2).coerceAtLeast(0)
            // With no groups, endIndex is -1, so the range is empty and nothing is fetched.
            val endIndex = (i + 2).coerceAtMost(groups.size - 1)
            val findFetchableItems = { range: Iterable<Int> ->
                range.flatMap { index ->
                    groups[index].items
                }.let { sectionItems ->
                    collectItemsByActivityId(sectionItems, true)
                }
            }
            val fetchableItemsMap = (startIndex..endIndex).let { range ->
                findFetchableItems(range)
            }

            // Also fetch items for the rows around the first range, in the same request
            if (fetchableItemsMap.isNotEmpty()) {
                // For example, i = 10 with 30 groups gives a core range of 8..12 and an extended
                // range of 5..15. Removing the core leaves 5, 6, 7, 13, 14 and 15. Both maps go
                // out in one fetchForItems call, and an entry from the extended map wins on a
                // shared key.
                val additionalFetchStart = (i - 5).coerceIn(0, startIndex)
                val additionalFetchEnd = (i + 5).coerceIn(endIndex, groups.size - 1)

                val nextItemsMap = (additionalFetchStart..additionalFetchEnd).minus(startIndex..endIndex).let { range ->
                    findFetchableItems(range)
                }
                FlipboardManager.instance.activityFetcher.fetchForItems(fetchableItemsMap.plus(nextItemsMap))
            }
        }
    }
}
