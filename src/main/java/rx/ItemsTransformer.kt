/*
 * Flattens a stream of lists into a stream of their elements. concatMapIterable keeps both the
 * list order and the element order, and an empty list adds nothing.
 */
package rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

/** Emits the elements of each emitted list, in order (Section.itemEvents turns loaded item lists into item events). */
class ItemsTransformer<T : Any> : ObservableTransformer<List<T>, T> {
    override fun apply(upstream: Observable<List<T>>): ObservableSource<T> = upstream.concatMapIterable { it }
}
