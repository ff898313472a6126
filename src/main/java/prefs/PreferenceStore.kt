/*
 * Holds one SharedPreferences for the whole app. init must run before anything reads preferences,
 * because reading an unset lateinit property throws.
 */
package prefs

import android.content.SharedPreferences

/** Holds the app's settings preferences once the app has started (FlipboardManager.startup). */
object PreferenceStore {
    lateinit var preferences: SharedPreferences
        private set

    @JvmStatic
    fun init(preferences: SharedPreferences) {
        this.preferences = preferences
    }
}
