/*
 * Asks the usage manager, when one exists, to send queued events by telling it the network became
 * available.
 */
package flipboard.service

import flipboard.toolbox.usage.UsageManager

/** Sends the usage events held back (offline) when the app leaves the foreground. */
object UsageReporter {
    @JvmStatic
    fun flush() {
        UsageManager.instance?.networkBecameAvailable()
    }
}
