/*
 * Starts the comScore analytics library with one publisher client, then keeps that client's
 * consent label in step with the CcpaConsent stream. start must run first, because it registers
 * the publisher configuration that updateConsentLabel later looks up by the same id. Each value
 * the stream emits goes to updateConsentLabel, and any error goes to recordException.
 */
package app.bridge

import android.content.Context
import app.BuildConfig
import app.consent.ConsentData
import app.feed.Logger
import app.feed.recordException
import rx.ResultSubscriber
import app.util.observeOnIo
import com.comscore.Analytics
import com.comscore.PublisherConfiguration

object ComscoreHelper {
    private val logger = Logger.getOrCreate("ComscoreHelper")
    
    /**
     * A null info, or no client registered under the id, leaves the label untouched; any value
     * other than rejectedAll sets "1".
     */
    private fun updateConsentLabel(info: ConsentData.ConsentInfo?) {
        info?.let {
            val config = Analytics.getConfiguration().getPublisherConfiguration("YOUR_COMSCORE_PUBLISHER_ID")
            if (config != null) {
                // "0" marks a user who rejected all consent
                config.setPersistentLabel("cs_ucfr", if (info == ConsentData.ConsentInfo.rejectedAll) "0" else "1")
                Analytics.notifyHiddenEvent()
            }
        }
    }
    
    private fun logError(t: Throwable) {
        recordException(t, null)
    }

    fun start(context: Context) {
        // Only the "staging" build type counts as debug, and it gates both the log line and the
        // library's implementation validation mode.
        val isDebug = BuildConfig.BUILD_TYPE == "staging"
        if (isDebug && logger.isEnabled) {
            logger.d("Start Comscore library")
        }

        val publisherConfig = PublisherConfiguration.Builder()
            .publisherId("YOUR_COMSCORE_PUBLISHER_ID")
            .build()

        val config = Analytics.getConfiguration()
        config.addClient(publisherConfig)
        if (isDebug) {
            config.enableImplementationValidationMode()
        }

        Analytics.start(context)

        observeOnIo(CcpaConsent.usPrivacyStringSubject.a())
            .doOnNext { info -> updateConsentLabel(info) }
            .doOnError { t -> logError(t) }
            .subscribe(ResultSubscriber())
    }
}
