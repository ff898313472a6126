package app.threading

import android.os.Looper
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Returns `true` when called on the Android main thread. Otherwise the observer is handed an
 * [IllegalStateException] naming the current thread and `false` is returned.
 */
object MainThreadGuard {
    @JvmStatic
    fun ensureMainThread(observer: Observer<*>): Boolean {
        // The looper check alone decides; a thread with no looper also fails it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The observer gets this call before the error.
            observer.onSubscribe(Disposable.disposed())
            // The message carries the calling thread's name so the offending thread shows in the
            // error.
            val message = "Expected to be called on the main thread but was ${Thread.currentThread().name}"
            observer.onError(IllegalStateException(message))
            return false
        }
        return true
    }
}
