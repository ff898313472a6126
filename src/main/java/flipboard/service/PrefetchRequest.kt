/*
 * Describes a batch of feed items to prefetch and loads it, skipping items already loaded.
 * Prefetcher remembers the ids it has loaded for as long as its instance lives. One shared
 * instance is reached through the FlipboardManager.prefetcher extension.
 */
package flipboard.service

import app.feed.HttpCacheUtil
import flipboard.model.FeedItem
import kj.ImageLoader

/**
 * Feed items to load ahead of the user: their images, and with [fullContent] also the pages their
 * web views open. With [force], items loaded before are loaded again.
 */
class PrefetchRequest(val items: List<FeedItem>, val force: Boolean, val fullContent: Boolean) {
    companion object {
        /**
         * Same as calling the constructor.
         */
        fun build(items: List<FeedItem>, force: Boolean, fullContent: Boolean) =
            PrefetchRequest(items, force, fullContent)
    }
}

/** Loads the images (and pages) of [PrefetchRequest]s into the caches, once per item. */
class Prefetcher {
    private val prefetchedIds = HashSet<String>()

    fun prefetch(request: PrefetchRequest) {
        for (item in request.items) {
            val id = item.id
            // Items without an id are always loaded. force short-circuits before add, so a forced
            // load neither checks nor records the id. Without force, HashSet.add returns false for
            // a seen id, so a second request for the same id loads nothing.
            if (request.force || id == null || prefetchedIds.add(id)) {
                load(item, request.fullContent)
            }
        }
    }

    private fun load(item: FeedItem, fullContent: Boolean) {
        // Only the item's available image is loaded; an item without one loads no image.
        item.availableImage?.let { ImageLoader.with(FlipboardManager.instance.appContext).fromImage(it).prefetch() }
        if (fullContent) {
            // Page content is prefetched only when fullContent is set and the item has a web URL.
            item.webUrl?.let { HttpCacheUtil.prefetch(it) }
        }
    }
}

/**
 * Top-level, so every caller of FlipboardManager.prefetcher shares one id set.
 */
private val sharedPrefetcher = Prefetcher()

/** The app's one [Prefetcher]. */
val FlipboardManager.prefetcher: Prefetcher get() = sharedPrefetcher
