/*
 * Formats timestamps held as epoch seconds; each formatter converts them with toMillis and
 * measures age against the current clock. formatTimestamp picks the style: old values get an
 * absolute date, and newer ones get a relative string in full or compact form.
 */
@file:JvmName("TimeUtilsKt")

package app.time

import android.content.Context
import android.text.format.DateUtils
import app.R
import java.util.concurrent.TimeUnit

/**
 * Times in the future give 0 rather than a negative age, so they read as just now in the full and
 * short styles and as 0 minutes in the compact one.
 */
fun Long.ageMillis(): Long = (System.currentTimeMillis() - toMillis()).coerceAtLeast(0L)

/**
 * The receiver is in seconds, so 1700 becomes 1700000.
 */
fun Long.toMillis(): Long = this * 1000L

/**
 * Integer division truncates, so 1999 ms gives 1 s.
 */
fun Long.toSeconds(): Long = this / 1000L

/**
 * With showTime, the clock time is added to the date; otherwise only the date is shown.
 */
fun Long.formatAbsoluteTime(context: Context, showTime: Boolean): String {
    val flags = if (showTime) {
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    } else {
        DateUtils.FORMAT_SHOW_DATE
    }
    val millis = toMillis()
    return DateUtils.formatDateTime(context, millis, flags)
}


fun Long.formatRelativeTime(context: Context): String {
    val ageMillis = ageMillis()
    // Buckets are upper bounds checked in order. 90 s is under two minutes and gives the
    // one-minute string, and 45 min passes 45 to minutes_ago. 36 h gives yesterday, and 50 h
    // passes 2 to days_ago because toDays truncates.
    return when {
        ageMillis < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        ageMillis < DateUtils.MINUTE_IN_MILLIS * 2 -> context.getString(R.string._1_minute_ago)
        ageMillis < DateUtils.HOUR_IN_MILLIS -> context.getString(
            R.string.minutes_ago, TimeUnit.MILLISECONDS.toMinutes(ageMillis)
        )

        ageMillis < DateUtils.HOUR_IN_MILLIS * 2 -> context.getString(R.string._1_hour_ago)
        ageMillis < DateUtils.DAY_IN_MILLIS -> context.getString(
            R.string.hours_ago, TimeUnit.MILLISECONDS.toHours(ageMillis)
        )

        ageMillis < DateUtils.DAY_IN_MILLIS * 2 -> context.getString(R.string.yesterday)
        else -> context.getString(
            R.string.days_ago, TimeUnit.MILLISECONDS.toDays(ageMillis)
        )
    }
}

/**
 * Uses the same buckets as formatRelativeTime, with the short set of strings.
 */
fun Long.formatShortRelativeTime(context: Context): String {
    val ageMillis = ageMillis()
    return when {
        ageMillis < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        ageMillis < DateUtils.MINUTE_IN_MILLIS * 2 -> context.getString(R.string._1_min)
        ageMillis < DateUtils.HOUR_IN_MILLIS -> context.getString(
            R.string.minutes_short_ago, TimeUnit.MILLISECONDS.toMinutes(ageMillis)
        )

        ageMillis < DateUtils.HOUR_IN_MILLIS * 2 -> context.getString(R.string._1_hour)
        ageMillis < DateUtils.DAY_IN_MILLIS -> context.getString(
            R.string.hours_short_ago, TimeUnit.MILLISECONDS.toHours(ageMillis)
        )

        ageMillis < DateUtils.DAY_IN_MILLIS * 2 -> context.getString(R.string.yesterday)
        else -> context.getString(
            R.string.days_short_ago, TimeUnit.MILLISECONDS.toDays(ageMillis)
        )
    }
}

/**
 * There are no just-now or yesterday buckets here, so 30 s gives 0 minutes and 36 h gives 1 day.
 */
fun Long.formatCompactRelativeTime(context: Context): String {
    val ageMillis = ageMillis()
    return when {
        ageMillis < DateUtils.HOUR_IN_MILLIS -> context.getString(
            R.string.minutes_compact_ago, TimeUnit.MILLISECONDS.toMinutes(ageMillis)
        )

        ageMillis < DateUtils.DAY_IN_MILLIS -> context.getString(
            R.string.hours_compact_ago, TimeUnit.MILLISECONDS.toHours(ageMillis)
        )

        else -> context.getString(
            R.string.days_compact_ago, TimeUnit.MILLISECONDS.toDays(ageMillis)
        )
    }
}

/**
 * Ages above 604800000 ms get the date without time; below that, useShortStrings picks compact
 * text over full relative text.
 */
fun Long.formatTimestamp(context: Context, useShortStrings: Boolean): String = when {
    ageMillis() > 604800000L -> formatAbsoluteTime(context, false)
    useShortStrings -> formatCompactRelativeTime(context)
    else -> formatRelativeTime(context)
}
