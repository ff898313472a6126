package jj

import flipboard.toolbox.usage.UsageManager

/** The app's side of usage tracking. */
object UsageTracker {
    /**
     * Sends the usage events still kept on disk (a batch whose upload failed), as a new usage
     * session begins after a long pause.
     */
    fun flush() {
        UsageManager.instance?.networkBecameAvailable()
    }
}
