/*
 * Turns each list into a stream of its elements for flatMap; an empty list completes with no
 * items.
 */
package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/** For flatMap: emits the elements of each list one by one. */
class IterableFlattener<T : Any> : Function<Iterable<T>, ObservableSource<T>> {
    override fun apply(items: Iterable<T>): ObservableSource<T> = Observable.fromIterable(items)
}
