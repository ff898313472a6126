package network

/**
 * Values the app's own backend expects in its requests.
 */
object FlapConfig {
    /**
     * The service id of the app's own accounts, as the backend names it in social calls.
     */
    fun serviceName(): String = "flipboard"
}
