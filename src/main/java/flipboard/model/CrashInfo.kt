/*
 * Keeps the last screen name and a bounded breadcrumb log that several threads can append to
 * through the synchronized list.
 */
package flipboard.model

import java.util.Collections

/** What crash reports carry about the session: the last screens and app events (breadcrumbs). */
class CrashInfo {
    @JvmField
    var lastEnteredScreen: String? = null

    /** The latest 50 breadcrumbs, oldest first. */
    @JvmField
    val breadcrumbs: MutableList<String> = Collections.synchronizedList(object : ArrayList<String>() {
        override fun add(element: String): Boolean {
            // When the list is full, the oldest entry is dropped before adding, so the 51st add
            // removes the first and the size stays 50.
            if (size >= 50) {
                removeAt(0)
            }
            return super.add(element)
        }
    })
}
