/*
 * Keeps a bounded, thread-safe history of URLs in arrival order.
 */
package flipboard.service

/** The last URLs the ad clients sent (with the device parameters added), oldest first; for issue reports. */
class NetworkTracker(private val capacity: Int = 100) {
    private val urls = ArrayDeque<String>()

    fun trackNetworkUrl(url: String) = synchronized(urls) {
        // At capacity the oldest URL is dropped first, so no more than capacity entries are held.
        if (urls.size >= capacity) urls.removeFirst()
        urls.addLast(url)
    }

    /**
     * Returns a copy taken under the lock.
     */
    fun trackedUrls(): List<String> = synchronized(urls) { urls.toList() }
}
