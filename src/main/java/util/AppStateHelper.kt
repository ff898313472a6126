/*
 * Maps ActivityTracker's event stream onto two app states.
 */
package util

import app.util.ActivityTracker
import io.reactivex.rxjava3.core.Observable

/** The app going to the foreground or the background, as told by [ActivityTracker]'s first start and last stop. */
object AppStateHelper {

    sealed class Event {
        object Foreground : Event()
        object Background : Event()
    }

    /**
     * Every event other than ActivityStarted becomes Background; being a getter, each read builds
     * a new mapped Observable.
     */
    val events: Observable<Event>
        get() = ActivityTracker.events.map { event ->
            if (event is ActivityTracker.ActivityEvent.ActivityStarted) Event.Foreground else Event.Background
        }
}
