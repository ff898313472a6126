/*
 * Lets a sync source send messages with an optional argument to the listeners registered with it;
 * a subclass calls notifyObservers, and each listener receives the source object itself.
 */
package app.util

import java.util.concurrent.CopyOnWriteArrayList

/** Gets told when a [SyncBase] it observes sends a message. */
fun interface SyncListener<T, M, A> {
    fun notify(source: T, message: M, arg: A?)
}

/**
 * A source of sync messages (started, failed, succeeded…) that observers subscribe to.
 */
abstract class SyncBase<T, M, A> {
    /**
     * Copy-on-write: a listener may add or remove observers during a notification, which goes on
     * over the earlier list.
     */
    private val observers = CopyOnWriteArrayList<SyncListener<T, M, A>>()

    fun addObserver(observer: SyncListener<T, M, A>) {
        // A listener already present is not added again.
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: SyncListener<T, M, A>) {
        observers.remove(observer)
    }

    /** The observers, in the order they were added. */
    protected fun observers(): List<SyncListener<T, M, A>> = observers.toList()

    /** Tells every observer, in the order they were added. */
    @Suppress("UNCHECKED_CAST")
    protected fun notifyObservers(message: M, arg: A?) {
        for (observer in observers) {
            observer.notify(this as T, message, arg)
        }
    }
}
