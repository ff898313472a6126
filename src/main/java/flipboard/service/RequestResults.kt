/*
 * Adapts FlapClient's map-based result callback to a typed one.
 */
package flipboard.service

/** Result observers of FLAP requests, under the names their callers give them. */
object RequestResults {
    /**
     * A [FlapClient.ResultCallback] told through [notifySuccess] and [notifyFailure]; [T] is the
     * result as the caller reads it.
     */
    abstract class Observer<T> : FlapClient.ResultCallback<Map<String, Any>> {
        abstract fun notifySuccess(map: T)

        abstract fun notifyFailure(s: String?)

        /**
         * The cast is unchecked: the map is passed on as T without conversion, so T must be a type
         * the map really is. Otherwise the caller gets a ClassCastException when it uses the
         * value.
         */
        @Suppress("UNCHECKED_CAST")
        override fun onSuccess(userInfo: Map<String, Any>) = notifySuccess(userInfo as T)

        override fun onError(message: String) = notifyFailure(message)
    }
}
