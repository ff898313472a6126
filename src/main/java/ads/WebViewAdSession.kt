/*
 * Gives an HTML ad in a WebView its Open Measurement session, made as soon as the object is built;
 * start begins measuring.
 */
package ads

import android.webkit.WebView
import com.iab.omid.library.flipboard.adsession.AdSession

/** Open Measurement session of an HTML (MRAID) ad shown in a [WebView]. */
class WebViewAdSession(webView: WebView) : BaseAdSession() {
    /** Created eagerly, so construction can throw; use [create], which returns null instead. */
    override val session: AdSession = AdSessionManager.createWebAdSession(webView)

    /**
     * finish, stop and release are the same call, which ends the session.
     */
    fun start() = startSession()

    fun finish() = finishSession()

    fun stop() = finishSession()

    fun release() = finishSession()

    companion object {
        /** Null when OMID is not active or the session can't be made (the error is logged). */
        fun create(webView: WebView): WebViewAdSession? =
                tryCatch { if (AdSessionManager.isActive) WebViewAdSession(webView) else null }
    }
}
