/*
 * Counts how many holders keep the app started and turns the edges of that count into events. A
 * register call that finds the count at zero emits ActivityStarted. An unregister or delayed
 * release that brings the count back to zero emits ActivityStopped. Subscribers read these through
 * getEvents or events, and isActive reports whether the count is nonzero. Each register or
 * registerWithoutActivity call needs a later unregister or scheduleRelease so the count can return
 * to zero.
 */
package app.util

import android.app.Activity
import androidx.annotation.UiThread
import app.rx.ValueSubject
import io.reactivex.rxjava3.core.Observable

object ActivityTracker {

    sealed class ActivityEvent(private val activity: Activity?) {

        fun getActivity() = activity
        class ActivityStarted(activity: Activity?) : ActivityEvent(activity)
        class ActivityStopped(activity: Activity?) : ActivityEvent(activity)
    }

    private val subject = ValueSubject<ActivityEvent>()
    private var refCount = 0

    private fun onLastRelease() {
        if (--refCount == 0) {
            emitStopped(null)
        }
    }

    private fun emitStarted(activity: Activity?) {
        subject.onNext(ActivityEvent.ActivityStarted(activity))
    }

    private fun emitStopped(activity: Activity?) {
        subject.onNext(ActivityEvent.ActivityStopped(activity))
    }

    @UiThread
    internal fun register(activity: Activity): Boolean {
        var isPrimary = false

        if (refCount == 0) {
            isPrimary = true
            emitStarted(activity)
        }

        refCount += 1
        return isPrimary
    }

    @Synchronized
    internal fun unregister(activity: Activity): Boolean {
        if (--refCount == 0) {
            emitStopped(activity)
            return true
        }
        return false
    }

    @UiThread
    fun scheduleRelease() {
        // The decrement waits 300 ms on the main thread. A register call that lands inside that
        // window finds the count above zero, so no stop-then-start pair is emitted.
        postDelayed(300) {
            onLastRelease()
        }
    }

    @UiThread
    fun registerWithoutActivity() {
        if (refCount == 0) {
            emitStarted(null)
        }

        refCount += 1
    }

    fun getEvents(): Observable<ActivityEvent> {
        return subject.asObservable()
    }

    /** How some callers reach the tracker and its events: `instance.events`. */
    val instance: ActivityTracker get() = this

    val events: Observable<ActivityEvent>
        @JvmName("eventsObservable") get() = getEvents()

    val isActive: Boolean
        get() = refCount != 0
}
