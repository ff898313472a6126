/*
 * Wraps an Open Measurement session for a video ad and turns the player's callbacks into OMID
 * media events. Call start first, then the playback callbacks, and finish or release at the end;
 * each media event call goes through tryCatch, so a failing event is caught rather than passed to
 * the player.
 */
package ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.media.InteractionType
import com.iab.omid.library.flipboard.adsession.media.MediaEvents
import flipboard.model.VendorVerification

/**
 * Open Measurement session of a video ad: the native video session plus its media events
 * (playback start, quartiles, pause/resume, buffering, user interaction).
 */
class ViewabilityTracker(adView: View, private val adContext: Context, scripts: List<VendorVerification>) :
        NativeAdSession(adView, adContext, scripts, true) {

    /**
     * Built on first use from the session; start touches it first so the media events are created
     * before startSession runs.
     */
    private val mediaEvents by lazy { MediaEvents.createMediaEvents(session) }

    fun start() = tryCatch { mediaEvents }.let { startSession() }

    /**
     * finish and release are the same call.
     */
    fun finish() = finishSession()

    fun release() = finishSession()

    fun trackImpression() = recordImpression()

    /**
     * trackLoaded, setBuffered and setBufferingComplete are the same: true reports buffering
     * finished, false reports it started.
     */
    fun trackLoaded(buffered: Boolean) = setBufferingComplete(buffered)

    fun setBuffered(buffered: Boolean) = setBufferingComplete(buffered)

    fun setBufferingComplete(buffered: Boolean) = tryCatch {
        if (buffered) mediaEvents.bufferFinish() else mediaEvents.bufferStart()
    }

    /** The player volume is the device's music stream volume. */
    fun onStart(duration: Float, @Suppress("UNUSED_PARAMETER") screenDensity: Float) = tryCatch {
        mediaEvents.start(duration, AdSessionManager.getDeviceVolume(adContext))
    }

    /**
     * onImpression and trackImpression both record the impression.
     */
    fun onImpression() = recordImpression()

    fun onFirstQuartile() = tryCatch { mediaEvents.firstQuartile() }

    fun onMidpoint() = tryCatch { mediaEvents.midpoint() }

    fun onThirdQuartile() = tryCatch { mediaEvents.thirdQuartile() }

    fun onPlaybackComplete() = tryCatch { mediaEvents.complete() }

    fun trackPause() = tryCatch { mediaEvents.pause() }

    fun trackResume() = tryCatch { mediaEvents.resume() }

    /**
     * Closing the ad is reported as a skip.
     */
    fun trackClose() = tryCatch { mediaEvents.skipped() }

    /**
     * Tapping to expand counts as a click interaction.
     */
    fun onTapToExpand() = tryCatch { mediaEvents.adUserInteraction(InteractionType.CLICK) }

    companion object {
        /** Java callers reach the companion as `ViewabilityTracker.factory`. */
        @JvmField
        val factory = this

        /** Null when OMID is not active or when the session can't be made (the error is logged). */
        fun create(adView: View, adContext: Context, scripts: List<VendorVerification>): ViewabilityTracker? =
                tryCatch { if (AdSessionManager.isActive) ViewabilityTracker(adView, adContext, scripts) else null }
    }
}

/** Screen measures the viewability callbacks are given. */
object ViewabilityHelper {
    /**
     * Pixels per dp, for example 2.0 on a 320 dpi screen; onStart takes it but doesn't use it.
     */
    fun screenDensity(context: Context): Float = context.resources.displayMetrics.density
}
