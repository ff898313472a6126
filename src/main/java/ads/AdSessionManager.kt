/*
 * Sets up the Open Measurement SDK (Omid) and builds measurement sessions for web and native ads.
 * Call activate before either create method: it fills the lateinit partner that both session
 * contexts need, and it stores the flags and error logger the rest of the code reads. Each create
 * method builds a configuration, a context and a session, then registers the ad view. The native
 * path also reads the Omid JavaScript from a raw resource and turns vendor entries into
 * verification resources, and tryCatch sends exceptions to the stored logger and yields null.
 */
package ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.ScriptInjector
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.CreativeType
import com.iab.omid.library.flipboard.adsession.ImpressionType
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets
import app.R

object AdSessionManager {
    /**
     * Set only by activate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var partner: Partner

    /**
     * When true, createNativeAdSession adds one built-in verification script if the caller passes
     * none.
     */
    var useDefaultScript : Boolean = false

    @Suppress("ObjectPropertyName")
    private var _tryCatchErrorLogger: (Throwable, String?) -> Unit = { _, _ -> }

    val tryCatchErrorLogger: (Throwable, String?) -> Unit
        get() = _tryCatchErrorLogger

    @Suppress("ObjectPropertyName")
    private var _isActive: Boolean = false

    val isActive: Boolean
        get() = _isActive

    @JvmStatic
    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Example: a stream volume of 7 with a maximum of 15 gives about 0.467, and a muted stream
        // gives 0.
        return volumeFraction(currentVolume, maxVolume)
    }

    private fun volumeFraction(deviceVolume: Int, deviceMaxVolume: Int) = when {
        deviceMaxVolume <= 0 || deviceVolume <= 0 -> 0F // no system music stream or no volume
        else -> (deviceVolume.toFloat() / deviceMaxVolume).let { if (it > 1F) 1F else it } // is in [0; 1]
    }

    @JvmStatic
    fun activate(application: Application, appVersion: String, useDefaultScript: Boolean = false, logToServer: (Throwable, String?) -> Unit) {
        partner = Partner.createPartner("ExamplePartner", appVersion)

        Omid.activate(application)
        // The flag is read back from Omid rather than assumed, because activation can leave the
        // SDK inactive.
        _isActive = Omid.isActive()

        // The logger is stored before the check, so the activation failure below reaches the
        // caller's logger.
        _tryCatchErrorLogger = logToServer
        if (!_isActive) {
            _tryCatchErrorLogger(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }
        // The parameter shadows the property, so this. is needed to store it.
        this.useDefaultScript = useDefaultScript
    }

    /**
     * Inserts the raw-resource Omid script into the ad HTML; if reading the resource failed, empty
     * script content is injected.
     */
    fun injectScript(context: Context, adHtml: String): String =
            ScriptInjector.injectScriptContentIntoHtml(readOmidScript(context), adHtml)

    fun createWebAdSession(webView: WebView): AdSession {
        // An HTML display creative, counted as a viewable impression and owned natively, with no
        // media events owner.
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY,
                ImpressionType.VIEWABLE,
                Owner.NATIVE,
                null,
                false
        )
        /*
 * Create an AdSessionContext.
 */
        val adSessionContext = AdSessionContext.createHtmlAdSessionContext(
                partner,
                webView,
                null,
                ""
        )

        // The WebView is both the context's view and the registered ad view that is measured.
        return AdSession.createAdSession(adSessionConfiguration, adSessionContext).apply {
            registerAdView(webView)
        }
    }

    fun createNativeAdSession(nativeAdView: View?, context: Context, scripts: List<VendorVerification>, isVideo: Boolean): AdSession {
        // Video creatives also give native code ownership of media events; display creatives pass
        // null there.
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                if (isVideo) CreativeType.VIDEO else CreativeType.NATIVE_DISPLAY,
                ImpressionType.VIEWABLE,
                Owner.NATIVE,
                if (isVideo) Owner.NATIVE else null,
                false
        )
        val omidJsService = readOmidScript(context)
        val verificationScriptResources = mutableListOf<VerificationScriptResource>()

        // Put the default verification script when none are given and it is enabled
        val effectiveScripts = scripts.toMutableList().apply {
            // Works on a copy, so the caller's list is never changed; the default entry is added
            // only when the list is empty.
            if (isEmpty() && useDefaultScript) {
                add(VendorVerification(
                        null,
                        "https://s3-us-west-2.amazonaws.com/omsdk-files/compliance-js/omid-validation-verification-script-v1-EXAMPLEPARTNER-03212022.js",
                        "iabtechlab.com-omid",
                        "iabtechlab-ExamplePartner"))
            }
        }

        effectiveScripts.forEach {
            val url = it.url
            // Entries with a null URL or one URLUtil rejects are skipped without logging, so they
            // add no verification script.
            if (url != null && URLUtil.isValidUrl(url)) {
                // Without parameters the vendorKey is not passed on; with parameters both
                // vendorKey and parameters go to Omid.
                if (it.verificationParameters == null) {
                    verificationScriptResources += VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                            URL(url),
                    )
                } else {
                    verificationScriptResources += VerificationScriptResource.createVerificationScriptResourceWithParameters(
                            it.vendorKey,
                            URL(url),
                            it.verificationParameters
                    )
                }
            }
        }

        // Native contexts carry the Omid script text itself plus the verification resources built
        // above.
        val adSessionContext = AdSessionContext.createNativeAdSessionContext(
                partner,
                omidJsService,
                verificationScriptResources,
                null,
                ""
        )

        return AdSession.createAdSession(adSessionConfiguration, adSessionContext).apply {
            // nativeAdView may be null and is passed through as is.
            registerAdView(nativeAdView)
        }
    }

    private fun readOmidScript(context: Context): String {
        // Starts empty, so an IOException is only logged and the caller gets an empty script
        // instead of an exception.
        var omidScript = ""
        try {
            context.resources.openRawResource(R.raw.omid_script).use { `is` ->
                val buffer = ByteArray(`is`.available())
                val read = `is`.read(buffer)
                omidScript = String(buffer, 0, read, StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.d("Omid", "Yikes, omid resource not found")
        }
        return omidScript
    }
}

/**
 * Runs [block]; any exception is passed to the error logger and null is returned instead.
 */
inline fun <T> tryCatch(block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    // Catches Exception only, so Errors still propagate; the logger gets no message string.
    AdSessionManager.tryCatchErrorLogger(e, null)
    null
}
