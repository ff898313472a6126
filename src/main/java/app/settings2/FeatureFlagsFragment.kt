package app.settings2

import android.content.Context
import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import flipboard.service.AppPreferences

/**
 * The key strings read by the companion getters must match the keys given to the checkboxes in
 * onCreatePreferences; a mismatch leaves the getter always returning its false default.
 */
class FeatureFlagsFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Each getter falls back to false when the flag has never been stored, so features stay
         * off until a checkbox is first toggled.
         */
        fun isDetailViewHideOnScroll(): Boolean {
            return AppPreferences.getSharedPreferences().getBoolean("pref_key_enable_detail_view_hide_on_scroll", false)
        }

        fun isNglSnapScrolling(): Boolean {
            return AppPreferences.getSharedPreferences().getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }

        fun isAlwaysAllowRotation(): Boolean {
            return AppPreferences.getSharedPreferences().getBoolean("pref_key_always_allow_rotation", false)
        }

        fun isVenetiaFeaturesEnabled(): Boolean {
            return AppPreferences.getSharedPreferences().getBoolean("pref_key_enable_venetia_features", false)
        }

    }

    /**
     * Only a Boolean true counts as enabled; null or any other value is reported as disabled.
     * Returning true lets the new value be kept, and the close-app dialog follows every change.
     */
    private fun onSnapScrollingChanged(context: Context, preference: Preference, value: Any?): Boolean {
        val mode = if (value == true) "enabled" else "disabled"
        AppRestarter.showCloseAppDialog(context, "NGL snap-scrolling $mode")
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The companion getters read through AppPreferences rather than this manager, so they see
        // these values only if both point at the same preferences file.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val root = preferenceManager.createPreferenceScreen(context)

        val allowForceDarkPref = CheckBoxPreference(context)
        allowForceDarkPref.D0("pref_key_allow_web_view_force_dark_mode")
        allowForceDarkPref.P0("Allow WebView force dark mode")
        allowForceDarkPref.u0(false)
        allowForceDarkPref.B0(false)
        root.W0(allowForceDarkPref)

        val useChromeCustomTabsPref = CheckBoxPreference(context)
        useChromeCustomTabsPref.D0("pref_key_use_chrome_custom_tabs")
        useChromeCustomTabsPref.P0("Use Chrome Custom Tabs")
        useChromeCustomTabsPref.u0(false)
        useChromeCustomTabsPref.B0(false)
        root.W0(useChromeCustomTabsPref)

        val alwaysAllowRotationPref = CheckBoxPreference(context)
        alwaysAllowRotationPref.D0("pref_key_always_allow_rotation")
        alwaysAllowRotationPref.P0("Always allow rotation")
        alwaysAllowRotationPref.u0(false)
        alwaysAllowRotationPref.B0(false)
        root.W0(alwaysAllowRotationPref)

        val enableSnapScrollingPref = CheckBoxPreference(context)
        enableSnapScrollingPref.D0("pref_key_enable_ngl_snap_scrolling")
        enableSnapScrollingPref.P0("Enable NGL snap-scrolling")
        enableSnapScrollingPref.u0(false)
        // Snap-scrolling is the only flag here that prompts the close-app dialog when toggled.
        enableSnapScrollingPref.G0 { preference, value ->
            onSnapScrollingChanged(context, preference, value)
        }
        enableSnapScrollingPref.B0(false)
        root.W0(enableSnapScrollingPref)

        val enableHideOnScrollPref = CheckBoxPreference(context)
        enableHideOnScrollPref.D0("pref_key_enable_detail_view_hide_on_scroll")
        enableHideOnScrollPref.P0("Enable Detail View's hide bars on scroll")
        enableHideOnScrollPref.u0(false)
        enableHideOnScrollPref.B0(false)
        root.W0(enableHideOnScrollPref)

        val venetiaPref = CheckBoxPreference(context)
        venetiaPref.D0("pref_key_enable_venetia_features")
        venetiaPref.P0("Enable Venetia Features")
        venetiaPref.M0("All")
        venetiaPref.u0(false)
        venetiaPref.B0(false)
        root.W0(venetiaPref)

        setPreferenceScreen(root)
    }
}
