/*
 * Formats an optional timestamp as relative time, returning an empty string without calling the
 * formatter when it is null.
 */
package timeformat

import android.content.Context
import app.time.formatTimestamp

object TimeUtil {
    /** How long ago [timestamp] was ("5m", "2 hours ago"…), short when [useShortStrings]; "" for none. */
    @JvmStatic
    fun formatRelativeDate(timestamp: Long?, context: Context, useShortStrings: Boolean): String =
        timestamp?.formatTimestamp(context, useShortStrings) ?: ""
}
