/*
 * Lists every logger name known to Logger as a checkbox. Each checkbox starts ticked according to
 * that logger's enabled flag, and a tap flips the flag directly.
 */
package app.settings2

import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import app.feed.Logger

class LogToggleFragment : PreferenceFragmentCompat() {
    private fun toggleLogSetting(
        logName: String,
        preference: Preference
    ): Boolean {
        val logger = Logger.getOrCreate(logName)
        // Flips the logger instead of reading the checkbox, so the two stay in step only because
        // both start from the same enabled value.
        logger.enabled = !logger.enabled
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        Logger.getLoggerNames().forEach { loggerName ->
            val checkBox = CheckBoxPreference(context).apply {
                setTitle(loggerName)
                setChecked(Logger.getOrCreate(loggerName).enabled)
                setOnPreferenceClickListener {
                    toggleLogSetting(loggerName, it)
                }
                setIconSpaceReserved(false)
            }
            screen.addPreference(checkBox)
        }

        setPreferenceScreen(screen)
    }
}
