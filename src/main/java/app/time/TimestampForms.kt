package app.time

import android.content.Context

/** [Long.formatTimestamp] in the form that takes the timestamp as its first argument. */
fun formatTimestamp(timestamp: Long, context: Context, useShortStrings: Boolean): String =
    timestamp.formatTimestamp(context, useShortStrings)
