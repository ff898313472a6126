/*
 * Lets observers follow a fragment's lifecycle as a stream of events.
 */
package lifecycle

import events.FragmentLifecycleEvent
import io.reactivex.rxjava3.core.Observable

/** A fragment that reports its lifecycle steps as they happen. */
interface FragmentLifecycleSource {
    fun lifecycleEvents(): Observable<FragmentLifecycleEvent>
}
