/*
 * Wraps an optional measurement session and adds a started flag. The flag makes start open the
 * session only once and limits impressions to after start. Every call is a no-op when the wrapped
 * session is null.
 */
package verification

import android.content.Context
import android.view.View
import ads.NativeAdSession
import flipboard.model.VendorVerification

/**
 * The Open Measurement verification session of one ad view, run on the ad's vendor verification
 * scripts (an [ads.NativeAdSession]; none while Open Measurement is inactive). [start] starts it,
 * [resume] reports the ad as shown (its impression), [pause] and [end] finish it when the ad leaves
 * the screen; the item views attach a new session for the ad's next showing.
 */
open class VerificationSession protected constructor(private val session: NativeAdSession?) {
    /**
     * start sets it and only reset clears it. end leaves it set, so resume after end records again
     * until reset.
     */
    private var started = false

    fun start() {
        // Repeated start calls open the underlying session once.
        if (!started) {
            session?.startSession()
            started = true
        }
    }

    fun resume() {
        // Before start, resume records nothing.
        if (started) {
            session?.recordImpression()
        }
    }

    fun pause() {
        if (started) {
            session?.finishSession()
        }
    }

    /**
     * Finishes the session whether or not start was called.
     */
    fun end() {
        session?.finishSession()
    }

    /** Forgets that the session was started, so a later [resume] reports nothing until [start]. */
    fun reset() {
        started = false
    }

    /**
     * Builds a session from the ad view, its context and the vendor scripts. Whether that session
     * is null is decided inside NativeAdSession.create.
     */
    companion object Factory {
        @JvmStatic
        fun create(view: View, context: Context, scripts: List<VendorVerification>, isVideo: Boolean): VerificationSession =
            VerificationSession(NativeAdSession.create(view, context, scripts, isVideo))

        /**
         * attach is create for an ad that is not a video.
         */
        @JvmStatic
        fun attach(view: View, context: Context, scripts: List<VendorVerification>): VerificationSession =
            create(view, context, scripts, false)
    }
}

/** The native ad views' name for a [VerificationSession]. */
class VerificationSessionImpl private constructor(session: NativeAdSession?) : VerificationSession(session) {
    /**
     * Builds the subclass the same way Factory.create builds the base class.
     */
    companion object {
        fun create(view: View, context: Context, scripts: List<VendorVerification>, isVideo: Boolean): VerificationSessionImpl =
            VerificationSessionImpl(NativeAdSession.create(view, context, scripts, isVideo))
    }
}
