/*
 * Keeps a process-wide, thread-safe map of user states keyed by uid, which clear empties entirely.
 */
package flipboard.service

import flipboard.model.UserState
import java.util.concurrent.ConcurrentHashMap

/** The last user states read per uid; emptied whenever the current user changes. */
object UserStateCache {
    private val states = ConcurrentHashMap<String, UserState>()

    @JvmStatic
    fun clear() {
        states.clear()
    }
}
