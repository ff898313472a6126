/*
 * A base subscriber in which onNext forwards to onResult, so subclasses override a single hook.
 * Errors and completion end silently. Because it is a DisposableObserver, it can be disposed to
 * stop its stream.
 */
package rx

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * An Observer that only starts a stream: each value goes to [onResult], errors and completion
 * are ignored unless a subclass overrides them. It is also the Disposable of its subscription.
 */
open class ResultSubscriber<T : Any> : DisposableObserver<T>() {

    override fun onNext(t: T) {
        onResult(t)
    }

    open fun onResult(result: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
