/*
 * Lists each DayNightManager mode as a radio button and applies the tapped one.
 * onCreatePreferences checks the button that matches DayNightManager.getMode() and keeps it in a
 * local variable shared by every click listener. A tap unchecks the previous button before
 * onThemeSelected stores the new mode.
 */
package app.settings2

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import app.feed.DayNightManager

class PolicyModeSettingsFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val currentViewMode = DayNightManager.getMode()
        var currentViewModePreference: CheckBoxPreference? = null
        DayNightManager.DayNightMode.values().forEach { policyMode ->

            // skip modes that need API 29 on older devices
            if (policyMode.requiresApi29 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below API 29 these modes get no button, so if one of them is the current mode,
                // no button starts checked.
                return@forEach
            }

            RadioButtonPreference(context).also {
                it.setTitle(policyMode.displayNameResId)
                it.isChecked = policyMode == currentViewMode
                if (it.isChecked) { currentViewModePreference = it }
                it.setOnPreferenceClickListener { _ ->
                    if (currentViewModePreference != it) {
                        // Unchecks the previously selected button and records the tapped one as
                        // current; if none was checked, the first tap only records it.
                        currentViewModePreference?.isChecked = false
                        currentViewModePreference = it
                    }
                    onThemeSelected(newPolicyMode = policyMode)
                    true
                }
                it.isPersistent = false
                screen.addPreference(it)
            }
        }

        preferenceScreen = screen
    }

    companion object {
        /**
         * Calls setMode only when the mode differs, so tapping the button that is already selected
         * changes nothing.
         */
        private fun onThemeSelected(
            newPolicyMode: DayNightManager.DayNightMode
        ) {
            val currentPolicy = DayNightManager.getMode()
            if (currentPolicy != newPolicyMode) {
                DayNightManager.setMode(newPolicyMode)
            }
        }
    }
}
