/*
 * A single no-op subscriber that fits both Observable and Single because it implements both
 * observer interfaces. Subclasses override only the callbacks they need. onSubscribe keeps no
 * Disposable, so the subscription cannot be cancelled through this object.
 */
package rxutil

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable

/**
 * An observer that only starts a stream (an Observable or a Single): values, errors and
 * completion are ignored unless a subclass overrides them.
 */
open class SimpleObserver<T : Any> : Observer<T>, SingleObserver<T> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
    }

    override fun onSuccess(t: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
