package rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

abstract class ValueObservable<T : Any> : Observable<T>() {

    protected abstract fun attachObserver(observer: Observer<in T>)

    protected abstract fun latestValue(): T

    // Attaches the observer, then immediately emits the latest value to it
    override fun subscribeActual(observer: Observer<in T>) {
        // Attaching comes before the emit, so the observer is registered before it receives the
        // current value.
        attachObserver(observer)
        observer.onNext(latestValue())
    }
}
