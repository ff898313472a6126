/*
 * Records requests in a shared in-memory log capped at 500 entries. Both writing and reading lock
 * on the deque, and readers get a copy of it.
 */
package flipboard.model

import flipboard.service.AdSettings

/** One HTTP request the app made, kept for issue reports. */
class RequestLogEntry(
    val url: String,
    val method: String,
    val code: Int,
    val time: Long,
    val durationMs: Long
) {
    companion object {
        private const val MAX_ENTRIES = 500
        private val log = ArrayDeque<RequestLogEntry>()

        /** Requests to the ad server (the Flint base URL). */
        @JvmStatic
        fun isAdApiRequest(url: String): Boolean = url.startsWith(AdSettings.baseUrl)

        @JvmStatic
        fun record(entry: RequestLogEntry) = synchronized(log) {
            // At 500 entries the oldest entry is dropped before the new one is added, so the 501st
            // request evicts the first and the size stays at 500.
            if (log.size >= MAX_ENTRIES) log.removeFirst()
            log.addLast(entry)
        }

        /** The logged requests, oldest first. */
        @JvmStatic
        fun requestLog(): List<RequestLogEntry> = synchronized(log) { log.toList() }
    }
}
