/*
 * Runtime exception for failures in fetching a location or a local topic; its error type carries a
 * fixed reporting code, with an optional cause.
 */
package app.feed

class TopicLocationException(val errorType: ErrorType, val throwable: Throwable?)
    : RuntimeException(throwable) {

    enum class ErrorType(val errorString: String) {
        LOCATION_RETRIEVAL_TIMEOUT("client_gps_timeout"),
        LOCATION_RETRIEVAL_ERROR("client_gps_error"),
        LOCAL_TOPIC_ERROR("server_error"),
        LOCAL_TOPIC_TIMEOUT("server_timeout")
    }
}
