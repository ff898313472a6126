/*
 * Exposes boolean feature flags to the rest of the app and builds a screen of checkboxes for
 * changing them. The companion getters read AppPreferences.sharedPreferences and fall back to
 * false. The screen is stored in "flipboard_settings" and uses the same keys, all with false
 * defaults. Some checkboxes have no getter here, and isEnabled reads the next-gen detail view key.
 * Only the snap-scrolling checkbox has a change listener; it saves the new value and shows a
 * close-app dialog.
 */
package app.settings2

import android.content.Context
import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import flipboard.service.AppPreferences

class FeatureFlagsFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Returns false when the key has never been written, which matches the checkbox default
         * below, so an untouched flag reads as off.
         */
        fun isDetailViewHideOnScroll(): Boolean {
            return AppPreferences.sharedPreferences.getBoolean("pref_key_enable_detail_view_hide_on_scroll", false)
        }

        fun isNglSnapScrolling(): Boolean {
            return AppPreferences.sharedPreferences.getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }

        fun isAlwaysAllowRotation(): Boolean {
            return AppPreferences.sharedPreferences.getBoolean("pref_key_always_allow_rotation", false)
        }

        fun isVenetiaFeaturesEnabled(): Boolean {
            return AppPreferences.sharedPreferences.getBoolean("pref_key_enable_venetia_features", false)
        }

        fun isMagazineSubscriptionsEnabled(): Boolean {
            return AppPreferences.sharedPreferences.getBoolean("pref_key_enable_magazine_subscriptions", false)
        }

        fun isComposeStatusEnabled(): Boolean {
            return AppPreferences.sharedPreferences.getBoolean("pref_key_enable_compose_status", false)
        }

        fun isCenterSnapEnabled(): Boolean {
            return AppPreferences.sharedPreferences.getBoolean("pref_key_enable_center_snap", false)
        }

        fun isStatusSizingEnabled(): Boolean {
            return AppPreferences.sharedPreferences.getBoolean("pref_key_enable_status_sizing", false)
        }

        /** The next-generation detail view. */
        val isEnabled: Boolean
            get() = AppPreferences.sharedPreferences.getBoolean("pref_key_enable_next_gen_detail_view", false)

    }

    /**
     * Handles changes to the snap-scrolling checkbox. value is compared with true, so only a
     * Boolean true is reported as "enabled". Returning true lets the checkbox save its new state.
     */
    private fun onSnapScrollingChanged(context: Context, preference: Preference, value: Any?): Boolean {
        val mode = if (value == true) "enabled" else "disabled"
        AppRestarter.showCloseAppDialog(context, "NGL snap-scrolling $mode")
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must come before the checkboxes are created so that their keys are saved in
        // "flipboard_settings".
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val root = preferenceManager.createPreferenceScreen(context)

        val allowForceDarkPref = CheckBoxPreference(context)
        allowForceDarkPref.setKey("pref_key_allow_web_view_force_dark_mode")
        allowForceDarkPref.setTitle("Allow WebView force dark mode")
        allowForceDarkPref.setDefaultValue(false)
        allowForceDarkPref.setIconSpaceReserved(false)
        root.addPreference(allowForceDarkPref)

        val useChromeCustomTabsPref = CheckBoxPreference(context)
        useChromeCustomTabsPref.setKey("pref_key_use_chrome_custom_tabs")
        useChromeCustomTabsPref.setTitle("Use Chrome Custom Tabs")
        useChromeCustomTabsPref.setDefaultValue(false)
        useChromeCustomTabsPref.setIconSpaceReserved(false)
        root.addPreference(useChromeCustomTabsPref)

        val alwaysAllowRotationPref = CheckBoxPreference(context)
        alwaysAllowRotationPref.setKey("pref_key_always_allow_rotation")
        alwaysAllowRotationPref.setTitle("Always allow rotation")
        alwaysAllowRotationPref.setDefaultValue(false)
        alwaysAllowRotationPref.setIconSpaceReserved(false)
        root.addPreference(alwaysAllowRotationPref)

        val enableSnapScrollingPref = CheckBoxPreference(context)
        enableSnapScrollingPref.setKey("pref_key_enable_ngl_snap_scrolling")
        enableSnapScrollingPref.setTitle("Enable NGL snap-scrolling")
        enableSnapScrollingPref.setDefaultValue(false)
        // The lambda passes on the context captured from requireContext when the screen was built,
        // so the dialog uses that context.
        enableSnapScrollingPref.setOnPreferenceChangeListener { preference, value ->
            onSnapScrollingChanged(context, preference, value)
        }
        enableSnapScrollingPref.setIconSpaceReserved(false)
        root.addPreference(enableSnapScrollingPref)

        val enableHideOnScrollPref = CheckBoxPreference(context)
        enableHideOnScrollPref.setKey("pref_key_enable_detail_view_hide_on_scroll")
        enableHideOnScrollPref.setTitle("Enable Detail View's hide bars on scroll")
        enableHideOnScrollPref.setDefaultValue(false)
        enableHideOnScrollPref.setIconSpaceReserved(false)
        root.addPreference(enableHideOnScrollPref)

        val venetiaPref = CheckBoxPreference(context)
        venetiaPref.setKey("pref_key_enable_venetia_features")
        venetiaPref.setTitle("Enable Venetia Features")
        venetiaPref.setSummary("All")
        venetiaPref.setDefaultValue(false)
        venetiaPref.setIconSpaceReserved(false)
        root.addPreference(venetiaPref)

        // One checkbox for each of the flags read above, under the same keys.
        listOf(
            "pref_key_enable_magazine_subscriptions" to "Enable magazine subscriptions",
            "pref_key_enable_compose_status" to "Enable Compose status items",
            "pref_key_enable_center_snap" to "Enable center snap",
            "pref_key_enable_status_sizing" to "Enable status sizing",
            "pref_key_enable_next_gen_detail_view" to "Enable next-gen Detail View",
        ).forEach { (key, title) ->
            val pref = CheckBoxPreference(context)
            // Each pair is destructured into key and title; for example,
            // "pref_key_enable_center_snap" gets the title "Enable center snap".
            pref.setKey(key)
            pref.setTitle(title)
            pref.setDefaultValue(false)
            pref.setIconSpaceReserved(false)
            root.addPreference(pref)
        }

        // Attached only after every checkbox is added; no dependencies are set here, so the order
        // of the checkboxes only decides how they are displayed.
        setPreferenceScreen(root)
    }
}
