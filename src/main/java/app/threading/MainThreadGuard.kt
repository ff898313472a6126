package app.threading

import android.os.Looper
import vj.r_2
import wj.b_2

/**
 * Returns `true` when called on the Android main thread. Otherwise the observer is handed an
 * [IllegalStateException] naming the current thread and `false` is returned.
 */
object MainThreadGuard {
    @JvmStatic
    fun ensureMainThread(observer: r_2<*>): Boolean {
        // The looper check alone decides; a thread with no looper also fails it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The observer gets this call before the error.
            observer.a(b_2.b())
            // The message carries the calling thread's name so the offending thread shows in the
            // error.
            val message = "Expected to be called on the main thread but was ${Thread.currentThread().name}"
            observer.onError(IllegalStateException(message))
            return false
        }
        return true
    }
}
