/*
 * Wraps a possibly null value so that streams which reject null can still carry it.
 */
package rx

/**
 * Carries a value that may be null through a stream, which cannot carry null itself.
 */
class ResultValue<T>(val value: T?) {
    fun get(): T? = value
}
