/*
 * Lets callers subscribe to a Single without handling its outcome: the value and the error both go
 * nowhere unless a subclass overrides them.
 */
package reactive

import io.reactivex.rxjava3.observers.DisposableSingleObserver

/**
 * A SingleObserver that only starts a Single: the value and any error are ignored unless a
 * subclass overrides them.
 */
open class SingleResultSubscriber<T : Any> : DisposableSingleObserver<T>() {

    override fun onSuccess(t: T) {
    }

    override fun onError(e: Throwable) {
    }
}
