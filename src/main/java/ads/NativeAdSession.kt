/*
 * Builds the native Omid session while the object is constructed. create returns null, and never
 * throws, when Omid is inactive or when construction fails, since tryCatch logs the exception.
 * Video mode is off unless requested.
 */
package ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.AdSession
import flipboard.model.VendorVerification

open class NativeAdSession(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideo: Boolean) : BaseAdSession() {
    override val session = AdSessionManager.createNativeAdSession(nativeAdView, adContext, scripts, isVideo)

    companion object {
        fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>, isVideo: Boolean = false) =
                tryCatch { if (AdSessionManager.isActive) NativeAdSession(nativeAdView, adContext, scripts, isVideo) else null }
    }
}
