/*
 * onLoginCompleted only ever sets the flag to true, so repeated calls write the same value.
 */
package app.feed

import androidx.core.content.edit
import flipboard.service.AppPreferences

/**
 * The onboarding permutation a user goes through before signing in: a completed login (not a
 * fresh launch) closes it, and the closing is kept in the app's preferences.
 */
object PermutationPackage {
    private const val PREF_KEY_LOGIN_COMPLETED = "pref_key_permutation_login_completed"

    fun onLoginCompleted() {
        // The KTX edit block applies the change asynchronously, because commit defaults to false.
        AppPreferences.sharedPreferences.edit {
            putBoolean(PREF_KEY_LOGIN_COMPLETED, true)
        }
    }
}
