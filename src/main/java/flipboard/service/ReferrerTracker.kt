/*
 * Reads the Play Store install referrer once per install and turns it into attribution data.
 * fetchInstallReferrer skips everything once the read flag is stored; otherwise it waits on
 * ActivityTracker for the first ActivityStopped event, connects the referrer client and drops the
 * subscription. On an OK setup response, the listener passes the referrer query string and install
 * start time to trackInstallReferrer, then stores the read flag and ends the connection.
 * trackInstallReferrer may resolve a flip.it link into FirstLaunchManager.lengthenUrlSubject,
 * submits an install_attribution usage event and writes campaign and source preferences.
 */
package flipboard.service

import android.content.Context
import androidx.core.content.edit
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import io.reactivex.rxjava3.disposables.Disposable
import flipboard.model.LengthenURLResponse
import flipboard.toolbox.usage.UsageEvent
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.feed.Logger
import app.onboarding.FirstLaunchManager
import rx.ResultSubscriber
import app.util.ActivityTracker
import app.util.ActivityTracker.ActivityEvent
import app.util.subscribeOnIo
import java.util.concurrent.TimeUnit

object ReferrerTracker {
    private val logTag: Logger = Logger.getOrCreate("install_referrer")
    private val ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1)

    private var referrerDisposable: Disposable? = null

    private class InstallReferrerListener(private val client: InstallReferrerClient) :
        InstallReferrerStateListener {
        /**
         * No reconnect is tried, so a dropped service leaves the read flag unset and a later
         * fetchInstallReferrer call can start over.
         */
        override fun onInstallReferrerServiceDisconnected() {
            // Nothing to do here.
        }

        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            // Any other response code leaves the read flag unset, so the referrer is retried on a
            // later fetchInstallReferrer call.
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                logTag.d { "InstallReferrer connected" }

                val installReferrerResponse = client.installReferrer
                val installBeginTimestampSeconds = installReferrerResponse.installBeginTimestampSeconds
                val queryString = installReferrerResponse.installReferrer
                if (!queryString.isNullOrBlank()) {
                    trackInstallReferrer(queryString, TimeUnit.SECONDS.toMillis(installBeginTimestampSeconds))
                }
                // Stored even when the referrer was blank or unparseable, so such installs are not
                // queried again.
                AppPreferences.noBackupSharedPreferences.edit { putBoolean("pref_install_referrer_is_read", true) }
                client.endConnection()
            }
        }
    }

    private fun startReferrerConnection(context: Context) {
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(InstallReferrerListener(client))
    }

    private fun trackInstallReferrer(queryString: String, installBeginMillis: Long) {
        logTag.d { "query string: $queryString" }
        // Prefixing a fixed store URL lets HttpUrl parse the raw referrer as a query string, e.g.
        // "utm_source=a&flipit=b" gives queryParameter("utm_source") = "a"; if it fails to parse,
        // nothing below runs.
        val uri = "https://play.google.com/store/apps/details?$queryString".toHttpUrlOrNull()
        if (uri != null) {
            // The flip.it URL is only resolved when it is present and the referrer
            // arrived within one hour of the install starting.
            val currentTimeMillis = System.currentTimeMillis()
            // Example: an install started at 1,000 s is 1,000,000 ms, so it expires at 4,600,000
            // ms; a referrer read at 4,700,000 ms skips the flip.it lookup but is still recorded
            // below.
            val expirationTimeMillis = installBeginMillis + ONE_HOUR_MILLIS
            val stillValid = currentTimeMillis <= expirationTimeMillis
            val flipItUrl = uri.queryParameter("flipit")
            if (stillValid && !flipItUrl.isNullOrBlank()) {
                logTag.d { "flip.it URL: $flipItUrl" }
                // Both outcomes reach FirstLaunchManager.lengthenUrlSubject, as a value followed
                // by completion or as an error, so whoever waits on the subject is always
                // released.
                FlipboardManager.instance.flapClient.lengthenUrl(flipItUrl)
                        .subscribeOnIo()
                        .doOnNext { lengthenUrlResponse ->
                            onLengthenUrlResponse(lengthenUrlResponse)
                        }
                        .doOnError { error ->
                            onLengthenUrlError(error)
                        }
                        .subscribe(ResultSubscriber())
            }
            val campaign = uri.queryParameter("utm_campaign")
            val source = uri.queryParameter("utm_source")
            val medium = uri.queryParameter("utm_medium")
            // Any failure building or submitting the event is swallowed so the preference writes
            // below still happen.
            try {
                UsageEvent.create(
                        UsageEvent.EventAction.install_attribution,
                        UsageEvent.EventCategory.app
                ).apply {
                    set(UsageEvent.CommonEventData.target_id, campaign)
                    set(UsageEvent.CommonEventData.type, uri.queryParameter("utm_content"))
                    set(UsageEvent.CommonEventData.item_type, uri.queryParameter("utm_term"))
                    set(UsageEvent.CommonEventData.source, source)
                    set(UsageEvent.CommonEventData.method, medium)
                    // Record the flip.it URL, if set.
                    set(UsageEvent.CommonEventData.url, flipItUrl)
                }.submit()
            } catch (e: Exception) {
                // Do nothing.
            }
            // Seneca installs store their utm_source as the installed version.
            if (medium == "seneca" && !source.isNullOrBlank()) {
                // The old installed version is cleared before utm_source is written as the new
                // one.
                FlipboardManager.instance.clearInstalledVersion()
                AppPreferences.sharedPreferences.edit { putString("installed_version", source) }
            }
            AppPreferences.sharedPreferences.edit {
                if (source == "briefing") {
                    putBoolean("from_briefing", true)
                }
                // A null campaign is passed to putString, which removes the key rather than
                // storing a value.
                putString("campaign", campaign)
            }
        }
    }

    private fun onLengthenUrlResponse(lengthenUrlResponse: LengthenURLResponse) {
        logTag.d { "lengthen URL response: $lengthenUrlResponse" }
        // Saves the response's string form; the parsed object goes to the subject below.
        AppPreferences.sharedPreferences.edit { putString("key_playstore_flipit_redirect", lengthenUrlResponse.toString()) }
        FirstLaunchManager.lengthenUrlSubject.onNext(lengthenUrlResponse)
        FirstLaunchManager.lengthenUrlSubject.onComplete()
    }

    private fun onLengthenUrlError(error: Throwable) {
        FirstLaunchManager.lengthenUrlSubject.onError(error)
    }

    private fun onReferrerEventReceived(context: Context, event: ActivityEvent) {
        startReferrerConnection(context)
        // Disposing right after connecting means only the first ActivityStopped event starts a
        // connection.
        referrerDisposable?.dispose()
        referrerDisposable = null
    }

    private fun isSuccessState(event: ActivityEvent) = event is ActivityEvent.ActivityStopped

    fun fetchInstallReferrer(context: Context) {
        val isReferrerRead = AppPreferences.noBackupSharedPreferences.getBoolean("pref_install_referrer_is_read", false)
        if (isReferrerRead) return

        referrerDisposable = ActivityTracker.getEvents()
                .filter { isSuccessState(it) }
                .doOnNext { onReferrerEventReceived(context, it) }
                .subscribeWith(ResultSubscriber())
    }
}
