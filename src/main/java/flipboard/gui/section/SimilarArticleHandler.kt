/*
 * Inserts one related story into a section after a tapped item, once a remote-config delay has
 * passed. A tap schedules a delayed fetch for the item's more-stories section link and picks the
 * first child that is neither muted nor already in the section. That child goes to the insert
 * callback on the main thread. Only one insertion is pending at a time, and leaving the section
 * disposes it. Inserted items are remembered, so tapping one of them schedules nothing until the
 * set is cleared.
 */
package flipboard.gui.section

import app.experiments.RemoteConfigFlags
import app.feed.AdLoaderHelper
import app.feed.Logger
import app.json.ItemParser
import app.json.fromJsonStreaming
import rx.ResultSubscriber
import app.util.isNotNullOrEmpty
import app.util.mapNotNull
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class SimilarArticleHandler(private val section: Section,
                            private val articleInsertHandler: (FeedItem) -> Unit) {
    private val insertedItems = HashSet<FeedItem>()
    private var subscription: Disposable? = null
    private val logger = Logger.getOrCreate(SimilarArticleHandler::class.java.simpleName)

    fun clearInsertedItems() {
        insertedItems.clear()
    }

    /**
     * Only a true argument does anything; false leaves any pending insertion running.
     */
    fun cancelInsertion(cancel: Boolean) {
        if (cancel) {
            logger.d("Canceling similar article insertion")
            subscription?.dispose()
        }
    }

    fun scheduleSimilarInsertion(feedItem: FeedItem) {
        val sectionLink = feedItem.getMoreStoriesUserSectionLink()
        val remoteId = sectionLink?.remoteid
        if (remoteId.isNullOrEmpty()) {
            logger.d("No provided section links to retrieve similar stories.")
            return
        }
        val delaySecond = RemoteConfigFlags.getInsertSimilarArticleDelaySeconds()
        // if < 0 the feature is disabled. Never insert an item. if already
        // present, do not insert a second time.
        if (delaySecond < 0 || isInserted(feedItem)) return
        // Disposes any earlier pending insertion, so a new tap replaces it instead of queueing a
        // second one.
        subscription?.dispose()
        subscription = Observable.just(remoteId)
                .delay(delaySecond, TimeUnit.SECONDS)
                .flatMap(::fetchSimilarArticles)
                .mapNotNull { items ->
                    items.filter { item ->
                        !FlipboardManager.instance.currentUser.isItemMuted(item, true)
                                && !isDuplicate(item)
                    }.firstOrNull()
                }
                .take(1)
                .observeOnMainThread()
                .doOnNext { item ->
                    val adHints = section.getMeta().getAdHints()
                    // Adds the story's domain to the source_domains key-values of the ad unit
                    // found in the section's ad hints, starting from an empty list if none is set;
                    // e.g. [x] with domain y becomes [x, y], and an existing domain leaves it
                    // unchanged.
                    if (item.getSourceDomain() != null && adHints != null) {
                        AdLoaderHelper.findDfpUnit(adHints)?.let { unit ->
                            unit.kvs?.let { kvs ->
                                val sourceDomains =
                                    (kvs["source_domains"] as? List<String>) ?: mutableListOf()
                                val domains = if (!sourceDomains.contains(item.getSourceDomain())) {
                                    sourceDomains.plus(item.getSourceDomain())
                                } else {
                                    sourceDomains
                                }
                                // The key-values map is replaced by a copy holding the new list
                                // instead of being changed in place.
                                unit.kvs = kvs.toMutableMap().apply { put("source_domains", domains) }
                            }
                        }
                    }
                    logger.d("Attempting to insert similar feed item: ${item.getTitle()}")
                    articleInsertHandler.invoke(item)
                    // Recording the item here and in the section's pending items makes isInserted
                    // skip it when tapped and isDuplicate reject later stories with the same URL.
                    insertedItems.add(item)
                    section.getPendingItems().add(item)
                }
                .doOnDispose { subscription = null }
                .subscribeWith(ResultSubscriber())
    }

    /** Leaving the section cancels a pending insertion. */
    fun setActive(active: Boolean) = cancelInsertion(!active)

    /** A tapped item gets a related story after the delay. */
    fun onItemClicked(item: FeedItem) = scheduleSimilarInsertion(item)

    private fun isInserted(feedItem: FeedItem): Boolean {
        return insertedItems.contains(feedItem)
    }

    /**
     * Compares by AMP URL for AMP items and by source URL otherwise, against both the section's
     * loaded items and its pending items.
     */
    private fun isDuplicate(feedItem: FeedItem): Boolean {
        return if (feedItem.isAMP()) {
            section.items.any { it.sourceAMPURL == feedItem.sourceAMPURL } ||
                    section.pendingItems.any { it.sourceAMPURL == feedItem.sourceAMPURL }
        } else {
            section.items.any { it.sourceURL == feedItem.sourceURL } ||
                    section.pendingItems.any { it.sourceURL == feedItem.sourceURL }
        }
    }

    /**
     * Fetches related stories on the IO scheduler, parses the response body as a stream of feed
     * items, and emits the child list of each group item that has children.
     */
    private fun fetchSimilarArticles(remoteId: String): Observable<MutableList<FeedItem>> {
        return FlipboardManager.instance.flapClient.assets.getRelatedStories(remoteId)
                .subscribeOnIo()
                .flatMap {
                    val stream = fromJsonStreaming(it.bytes(), FeedItem::class.java)
                    Observable.fromIterable(ItemParser.parse<FeedItem>(stream))
                }.filter { item -> item.isGroup() && item.getItems().isNotNullOrEmpty() }
                .map { it.getItems()!!.toMutableList() }
    }
}
