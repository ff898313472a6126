/*
 * Requests social commentary for a batch of item ids and routes the reply back to the feed items.
 * fetch runs the request on an I/O thread and calls back on the main thread. fetchForItems builds
 * the id list from a map's keys and, in the callback, matches each returned item to its FeedItem
 * by id.
 */
package flipboard.service

import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import rx.ResultSubscriber

/** Fetches the commentary (likes, shares, comments) of social ids from FLAP (v1/social/activity). */
class CommentaryFetcher {

    /** Asks for the commentary of [ids] (global counts) and hands the result to [onFetchSuccess] on the main thread; errors are dropped. */
    fun fetch(ids: List<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        // An empty list sends no request and never calls onFetchSuccess.
        if (ids.isEmpty()) {
            return
        }
        FlipboardManager.instance.flapClient.client.getCommentary(ids, true)
            .subscribeOnIo()
            .observeOnMainThread()
            .subscribe(object : ResultSubscriber<CommentaryResult<FeedItem>>() {
                // Only onResult is overridden, so errors go to ResultSubscriber's own handling and
                // never reach the callback.
                override fun onResult(result: CommentaryResult<FeedItem>) {
                    onFetchSuccess(result)
                }
            })
    }

    /** Fetches the commentary of [items], keyed by social id, and sets each result on its item. */
    fun fetchForItems(items: Map<String, FeedItem>) {
        fetch(items.keys.toList()) { result ->
            for (resultItem in result.items) {
                // Result items with no id, or with an id not in the map, are skipped.
                resultItem.id?.let { items[it] }?.setNewCommentary(resultItem)
            }
        }
    }
}
