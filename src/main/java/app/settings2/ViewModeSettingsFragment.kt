/*
 * Offers the Flip and Scroll view modes as radio buttons backed by DeviceProfile's list-view flag,
 * where Scroll means the flag is true. A local variable shared by the click listeners tracks the
 * checked button. Each tap unchecks the previous button, then onViewModeSelected writes the flag
 * and logs a usage event.
 */
package app.settings2

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.R
import device.DeviceProfile
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent

class ViewModeSettingsFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // The flag maps to Scroll when true and to Flip when false.
        val currentViewMode = if (DeviceProfile.isListViewEnabled()) ViewMode.Scroll else ViewMode.Flip
        var currentViewModePreference: CheckBoxPreference? = null
        ViewMode.values().forEach { viewMode ->
            RadioButtonPreference(context).also {
                it.setTitle(viewMode.displayNameResId)
                it.isChecked = viewMode == currentViewMode
                if (it.isChecked) {
                    currentViewModePreference = it
                }
                it.setOnPreferenceClickListener { _ ->
                    if (currentViewModePreference != it) {
                        // Unchecks the previously selected button before recording the tapped one;
                        // with no earlier selection the tap only records it.
                        currentViewModePreference?.isChecked = false
                        currentViewModePreference = it
                    }
                    onViewModeSelected(updateViewMode = viewMode)
                    true
                }
                it.isPersistent = false
                screen.addPreference(it)
            }
        }

        preferenceScreen = screen
    }

    private fun onViewModeSelected(
        updateViewMode: ViewMode
    ) {
        // Writes and logs on every tap, including a tap on the mode already chosen. Scroll logs
        // toggle_on and Flip logs toggle_off.
        val isListView = updateViewMode == ViewMode.Scroll
        DeviceProfile.setListViewEnabled(isListView)

        // log user selection for reporting
        UsageEvent
            .create(
                if (isListView) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off,
                UsageEvent.EventCategory.general
            )
            .set(
                UsageEvent.CommonEventData.type,
                UsageEvent.EventDataType.ngl_opt_in_settings
            )
            .submit(true)
    }

    /**
     * Declaration order sets the button order: Flip first, then Scroll.
     */
    private enum class ViewMode(@StringRes val displayNameResId: Int) {
        Flip(R.string.view_mode_flip), Scroll(R.string.view_mode_scroll)
    }

    companion object {
        /**
         * Returns the string resource id of the current mode's display name, not an enum value.
         * For example, with list view on it returns R.string.view_mode_scroll.
         */
        fun getCurrentMode(): Int {
            return if (DeviceProfile.isListViewEnabled()) ViewMode.Scroll.displayNameResId else ViewMode.Flip.displayNameResId
        }
    }
}
