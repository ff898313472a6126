/*
 * Wraps an Omid AdSession so that start, impression and finish each run through tryCatch, which
 * logs failures and returns null. The loaded event is sent once, before the first impression, and
 * AdEvents is created lazily on that first use.
 */
package ads

import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

sealed class BaseAdSession {
    abstract val session: AdSession

    protected val adEvents by lazy { AdEvents.createAdEvents(session) }
    protected var loaded = false

    fun startSession() = tryCatch { session.start() }

    fun recordImpression() = tryCatch {
        if (!loaded) {
            adEvents.loaded()
            loaded = true
        }
        adEvents.impressionOccurred()
    }

    open fun finishSession() = tryCatch { session.finish() }
}
