package helpers

import app.feed.bindToActivity
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable

/** Ties streams to a screen's lifecycle. */
object LifecycleExtensions {
    /** The stream until the activity is destroyed ([bindToActivity]). */
    fun <T : Any> bindTo(observable: Observable<T>, activity: FlipboardActivity): Observable<T> =
        observable.bindToActivity(activity)
}
