/*
 * Stores onboarding progress as an int in shared preferences, where -1 means nothing is stored.
 * Values 0 and 3 count as complete.
 */
package app.feed

import androidx.core.content.edit

import flipboard.service.AppPreferences

object OnboardingState {
    internal const val PREF_KEY_ONBOARDING_STATE = "flipboard.app.PREF_KEY_ONBOARDING_STATE"

    @JvmStatic
    fun getState(): Int = AppPreferences.sharedPreferences.getInt(PREF_KEY_ONBOARDING_STATE, -1)

    fun clearState() {
        AppPreferences.sharedPreferences.edit {
            remove(PREF_KEY_ONBOARDING_STATE)
        }
    }

    fun isOnboardingComplete(): Boolean {
        val onboardingState = getState()
        // A cleared state reads as -1, so it counts as incomplete.
        return (onboardingState == 0) || (onboardingState == 3)
    }

    fun setState(newState: Int) {
        AppPreferences.sharedPreferences.edit {
            putInt(PREF_KEY_ONBOARDING_STATE, newState)
        }
    }
}
