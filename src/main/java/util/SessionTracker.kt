/*
 * Marks when each foreground session begins and keeps a running launch count in the shared
 * preferences; start() updates both together.
 */
package util

import android.os.SystemClock
import flipboard.service.AppPreferences

/** Counts app sessions: each return to the foreground starts one. */
object SessionTracker {
    /** When the current session started (elapsed realtime), 0 before the first. */
    @Volatile
    var sessionStart: Long = 0L
        private set

    /** Starts a session and adds one to the stored launch count ("launchCount", read by FlipboardManager.launchCount). */
    @JvmStatic
    fun start() {
        sessionStart = SystemClock.elapsedRealtime()
        val prefs = AppPreferences.sharedPreferences
        // apply() commits in memory at once and writes to disk in the background.
        prefs.edit()
            .putInt("launchCount", prefs.getInt("launchCount", 0) + 1)
            .apply()
    }
}
