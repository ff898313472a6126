/*
 * Turns an ISO-8601 instant string into epoch milliseconds, and null input or any parse failure
 * yields 0.
 */
package app.time

import java.time.Instant

object DateParser {
    fun parseEpochMillis(dateTimeString: String?): Long {
        if (dateTimeString == null) return 0L

        return try {
            val instant = Instant.parse(dateTimeString)
            instant.toEpochMilli()
        } catch (throwable: Throwable) {
            0L
        }
    }
}
