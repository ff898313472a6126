/*
 * Logs, once per process, how many milliseconds passed between the process starting and the first
 * content screen. Both times come from the elapsed-realtime clock, so the difference is valid.
 */
package util

import android.os.Process
import android.os.SystemClock
import app.feed.Logger

/** The app's start: from process start to the first screen that shows content. */
object StartupTracker {
    private val log = Logger.create("startup")
    /**
     * Later calls see this flag and return at once.
     */
    private var completed = false

    /** Records once per process how long the start took, up to now. */
    @JvmStatic
    fun markStartupComplete() {
        if (completed) return
        completed = true
        log.info("startup complete in %d ms", SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
    }
}
