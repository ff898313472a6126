/*
 * Small helpers: an alias for error reporting, a filter for items not yet placed in groups, and an
 * Rx operator that acts on first values.
 */
package util

import app.feed.recordException
import flipboard.gui.section.Group
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable

/** Reports [throwable] to crash reporting with [extraInfo] (the callers' name for recordException). */
fun logError(throwable: Throwable, extraInfo: String? = null) = recordException(throwable, extraInfo)

/** The items no page in [groups] holds yet. */
fun Sequence<FeedItem>.excludeGrouped(groups: List<Group>): Sequence<FeedItem> {
    // Collects all grouped items into a HashSet once, so each test is a hash lookup using the
    // items' equals and hashCode; the sequence stays lazy.
    val grouped = groups.flatMapTo(HashSet()) { it.items }
    return filterNot { it in grouped }
}

/** Runs [action] on the first value each subscriber gets, once. */
fun <T : Any> Observable<T>.doOnFirst(action: (T) -> Unit): Observable<T> = Observable.defer {
    // defer makes a fresh flag for each subscriber, so every subscription runs action on its own
    // first value.
    var first = true
    doOnNext {
        if (first) {
            first = false
            action(it)
        }
    }
}
