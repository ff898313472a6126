/*
 * Builds a screen of three radio rows, one per DataUse, with the row for the current setting
 * checked. Tapping a row unchecks the previous one and saves that row's value under "mobile_data"
 * in the app preferences. The companion reads the setting back from the network manager, both to
 * pick the checked row and to give the summary.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

/**
 * The data use on metered networks: the "mobile_data" setting NetworkManager reads ("enabled",
 * "ondemand" or "disabled"), one radio row each.
 */
class DataUsageFragment : PreferenceFragmentCompat() {
    enum class DataUse(val value: String, val titleRes: Int) {
        ENABLED("enabled", R.string.data_usage_enabled),
        ON_DEMAND("ondemand", R.string.data_usage_on_demand),
        DISABLED("disabled", R.string.data_usage_disabled),
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // The one checked row, so a tap on another row can clear it.
        var checkedPreference: CheckBoxPreference? = null
        DataUse.values().forEach { dataUse ->
            RadioButtonPreference(context).also {
                it.setTitle(dataUse.titleRes)
                // Not persistent, so the row stores no checked state of its own; the click
                // listener writes the string value instead.
                it.isPersistent = false
                it.isIconSpaceReserved = false
                it.isChecked = current == dataUse
                if (it.isChecked) {
                    checkedPreference = it
                }
                it.setOnPreferenceClickListener { _ ->
                    if (checkedPreference != it) {
                        checkedPreference?.isChecked = false
                        checkedPreference = it
                    }
                    AppPreferences.sharedPreferences.edit().putString(KEY, dataUse.value).apply()
                    // Returning true marks the click as handled.
                    true
                }
                screen.addPreference(it)
            }
        }
        preferenceScreen = screen
    }

    companion object {
        private const val KEY = "mobile_data"

        private val current: DataUse
            get() {
                val value = FlipboardManager.instance.networkManager.reduceDataUseSetting
                // A missing or unknown value falls back to ENABLED; for example, "ondemand" picks
                // ON_DEMAND.
                return DataUse.values().firstOrNull { it.value == value } ?: DataUse.ENABLED
            }

        /** The current setting's title, the summary of the settings row. */
        val summary: String
            get() = FlipboardManager.instance.context.getString(current.titleRes)
    }
}
