package flipboard.app

import android.content.Context
import app.feed.UserCommsManager

/**
 * Starts the core services once per process, from whichever entry point runs first (an
 * activity, the widget, a push message). The application object has already made the manager.
 */
object CoreInitializer {
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        (context.applicationContext as FlipboardApplication).flipboardManager.startup()
        // The built-in tips first, then the backend's, which replace those of the same id
        UserCommsManager.loadCache(context)
        UserCommsManager.fetchEdus()
    }
}
