package rx

import vj.m_2
import vj.r_2

abstract class ValueObservable<T : Any> : m_2<T>() {

    protected abstract fun attachObserver(observer: r_2<in T>)

    protected abstract fun latestValue(): T

    // Attaches the observer, then immediately emits the latest value to it
    override fun w0(observer: r_2<in T>) {
        // Attaching comes before the emit, so the observer is registered before it receives the
        // current value.
        attachObserver(observer)
        observer.b(latestValue())
    }
}
