/*
 * Checks the install referrer once per install. checkReferrer reads a stored flag and, if it is
 * unset, connects an InstallReferrerClient whose listener reports matching referrers to the
 * callback. The listener stores the flag after a successful read or when the feature is
 * unsupported. Any other outcome leaves the flag unset, so a later checkReferrer call tries again.
 * The flag is read and written through the same preferences file and key.
 */
package app.sdk

import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import android.os.RemoteException
import com.android.installreferrer.api.ReferrerDetails
import com.facebook.FacebookSdk

object ReferrerFetcher {

    interface ReferrerCallback {
        fun onReferrerReceived(referrer: String)
    }

    class ReferrerStateListener(
        private val client: InstallReferrerClient,
        private val callback: ReferrerCallback
    ): InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            // Skips all handling once this listener has been marked as crashing; other throwables
            // are routed to the crash handler instead of propagating.
            if (CrashShieldHandler.isObjectCrashing(this)) return
            try {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val response: ReferrerDetails = try {
                            client.installReferrer
                        } catch (e: RemoteException) {
                            // Returning here skips saveReferrerUpdated, so a failed read is
                            // retried on the next check.
                            return
                        }
                        val referrer = response.installReferrer
                        if (referrer != null) {
                            // The callback fires only for referrers containing "fb" or "facebook",
                            // but the flag is saved for every successful read, even a non-matching
                            // or null one.
                            if (referrer.contains("fb") || referrer.contains("facebook")) {
                                callback.onReferrerReceived(referrer)
                            }
                        }
                        saveReferrerUpdated()
                    }
                    // An unsupported feature is marked done so no further connection attempts are
                    // made; other response codes fall through without saving.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        saveReferrerUpdated()
                    }
                }
            } catch (e: Throwable) {
                CrashShieldHandler.handleThrowable(e, this)
            }
        }

        override fun onInstallReferrerServiceDisconnected() {
        }
    }

    /**
     * A missing flag reads as false, so a fresh install triggers a fetch.
     */
    private fun isReferrerUpdated(): Boolean {
        return FacebookSdk.getApplicationContext().getSharedPreferences(
            "com.facebook.sdk.appEventPreferences",
            Context.MODE_PRIVATE
        ).getBoolean("is_referrer_updated", false)
    }

    private fun fetchReferrer(callback: ReferrerCallback) {
        val referrerClient = InstallReferrerClient.newBuilder(FacebookSdk.getApplicationContext()).build()
        val listener = ReferrerStateListener(referrerClient, callback)
        try {
            referrerClient.startConnection(listener)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun checkReferrer(callback: ReferrerCallback) {
        val isReferrerUpdated = isReferrerUpdated()
        if (!isReferrerUpdated) {
            fetchReferrer(callback)
        }
    }

    private fun saveReferrerUpdated() {
        FacebookSdk.getApplicationContext().getSharedPreferences(
            "com.facebook.sdk.appEventPreferences",
            Context.MODE_PRIVATE
        ).edit().putBoolean("is_referrer_updated", true).apply()
    }
}
