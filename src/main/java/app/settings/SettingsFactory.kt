/*
 * Makes one Settings object and hands out that same instance as the UserInfoProvider, so both see
 * the same ids and session id.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences

/** Builds the user settings the app component provides (PrefsSettingsProvider, SettingsProvider). */
class SettingsFactory {
    companion object {
        fun createSettings(context: Context, preferences: SharedPreferences): Settings = Settings(preferences)

        /** What the network layer reads of the settings: the user's ids. */
        fun createSettingsState(settings: Settings): UserInfoProvider = settings
    }
}
