/*
 * Wraps a serialized PublishSubject: every send and subscribe goes to that inner subject, and the
 * readers hand out a hidden view of it. Nothing is replayed, so a late observer misses earlier
 * values, and after onError or onComplete no more values are delivered.
 */
package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * A thread-safe event bus: each value given to [emit] (or onNext/post) goes to the observers
 * subscribed at that time.
 */
class ValueSubject<T : Any> : Subject<T>() {
    /**
     * toSerialized lets emit, post and onNext be called from different threads at once, with each
     * value still delivered one at a time.
     */
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    fun emit(value: T) = subject.onNext(value)

    fun post(value: T) = subject.onNext(value)

    fun publish(value: T) = subject.onNext(value)

    /**
     * hide keeps callers from casting the stream back to a Subject and sending into it.
     */
    fun events(): Observable<T> = subject.hide()

    fun asObservable(): Observable<T> = events()

    val observable: Observable<T> get() = events()

    val eventBus: Observable<T> get() = events()

    fun get(): Observable<T> = events()

    override fun subscribeActual(observer: Observer<in T>) = subject.subscribe(observer)

    override fun onSubscribe(d: Disposable) = subject.onSubscribe(d)

    override fun onNext(t: T) = subject.onNext(t)

    override fun onError(e: Throwable) = subject.onError(e)

    override fun onComplete() = subject.onComplete()

    override fun hasObservers(): Boolean = subject.hasObservers()

    override fun hasThrowable(): Boolean = subject.hasThrowable()

    override fun hasComplete(): Boolean = subject.hasComplete()

    override fun getThrowable(): Throwable? = subject.throwable
}
