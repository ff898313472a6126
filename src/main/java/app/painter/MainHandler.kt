/*
 * Provides one lazily built Handler that posts to the main thread's Looper.
 */
package app.painter

import android.os.Handler
import android.os.Looper
import kotlin.LazyThreadSafetyMode

internal object MainHandler {
    val mainHandler by lazy(LazyThreadSafetyMode.NONE) { Handler(Looper.getMainLooper()) }
}
