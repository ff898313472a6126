/*
 * Writes one ERROR-level logcat line naming the thread and carrying the throwable; the call itself
 * neither rethrows nor stops the process.
 */
package app.crash

import app.feed.Logger
import app.util.StringFormatter

/**
 * Records an uncaught exception in the log before the process ends, so the crash stays readable in
 * the logcat dump that bug reports attach (Logger.readLogcat).
 */
object CrashRecorder {
    @JvmStatic
    fun record(thread: Thread, throwable: Throwable) {
        Logger.writeLogcat(Logger.LogLevel.ERROR, StringFormatter.format("uncaught exception in thread %s: %-E", thread.name, throwable))
    }
}
