/*
 * A flatMap function that turns each emitted list into an Observable of its elements; an empty
 * list emits nothing and completes at once.
 */
package reactive

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * For flatMap: turns each emitted list into its elements, in order.
 */
class StreamOperator<T : Any> : Function<List<T>, ObservableSource<T>> {
    override fun apply(list: List<T>): ObservableSource<T> = Observable.fromIterable(list)
}
