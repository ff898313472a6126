/*
 * Adds a mutability flag to PendingIntent flags. FLAG_MUTABLE is added only from API 31 (S) and
 * FLAG_IMMUTABLE from API 23 (M); otherwise the flags pass through unchanged.
 */
package app.util

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.os.Build
import android.os.Build.VERSION.SDK_INT

object PendingIntentCompat {
    @JvmStatic
    @SuppressLint("InlinedApi")
    fun withMutability(flags: Int, mutable: Boolean): Int = when {
        mutable && SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
        !mutable && SDK_INT >= Build.VERSION_CODES.M -> flags or PendingIntent.FLAG_IMMUTABLE
        else -> flags
    }

    val lock = Any()
}
