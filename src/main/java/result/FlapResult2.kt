/*
 * Lets callers match on success or failure. Error is typed Nothing, so it fits any FlapResult2<T>.
 */
package result

/** The outcome of a Flap call: the decoded body, or the error that ended it. */
sealed class FlapResult2<out T> {
    data class Success<out T>(val data: T) : FlapResult2<T>()
    data class Error(val error: Throwable) : FlapResult2<Nothing>()
}
