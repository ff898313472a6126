/*
 * Sends typed events through one shared ValueSubject: publish, emit and post all feed it, and only
 * subscribers attached before a send receive that event.
 */
package app.rx

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable

/** A bus of typed events: each event published goes to the observers subscribed at that time. */
class EventBus<E : EventBus.Event<T>, T : Any> {
    private val subject = ValueSubject<E>()

    fun publish(event: E) = subject.emit(event)

    fun emit(event: E) = subject.emit(event)

    fun post(event: E) = subject.emit(event)

    fun events(): Observable<E> = subject.events()

    /**
     * BUFFER queues every event for a slow subscriber, and the queue has no bound.
     */
    fun asFlowable(): Flowable<E> = events().toFlowable(BackpressureStrategy.BUFFER)

    /** An event and the kind of action it reports. */
    abstract class Event<T>(@JvmField val action: T)
}
