/*
 * Gives a Completable subscriber whose completion and error callbacks do nothing, so callers can
 * subscribe without handling the outcome.
 */
package observers

import io.reactivex.rxjava3.observers.DisposableCompletableObserver

/**
 * A Completable observer that only starts a stream: completion and errors are ignored unless a
 * subclass overrides them (the Completable twin of [rx.ResultSubscriber]).
 */
open class CompletableObserverAdapter : DisposableCompletableObserver() {

    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
    }
}
