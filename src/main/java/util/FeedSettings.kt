/*
 * Holds two ids that several threads share; the setters are the only writers and take non-null
 * values.
 */
package util

/** The ids feed requests are made for: the device's udid and the signed-in user's uid. */
object FeedSettings {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    @Volatile
    var udid: String? = null
        private set

    @Volatile
    var uid: String? = null
        private set

    @JvmStatic
    fun setUdid(value: String) {
        udid = value
    }

    @JvmStatic
    fun setUid(value: String) {
        uid = value
    }
}
