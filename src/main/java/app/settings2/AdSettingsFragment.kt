/*
 * Builds a debug settings screen for ads in code and stores its values in the "flipboard_settings"
 * shared preferences file. A master "Enable ads" switch is added first, then the screen is
 * attached, then four categories (General, Flint, GAM, Amazon) are added. Each category depends on
 * that switch, so the whole group is disabled while ads are off. Plain switches and lists save
 * themselves under their keys. Rows backed by AdSettings or AdOverrideSettings open those objects'
 * dialogs, and when the dialog calls back the row refreshes its summary from the same value. Some
 * changes also call AppRestarter.showCloseAppDialog with a message naming the change.
 */
package app.settings2

import android.content.Context
import android.os.Bundle
import android.widget.Toast

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

import app.util.DimensionUtils

import flipboard.service.AdOverrideSettings
import flipboard.service.AdSettings
import flipboard.service.FlipboardSettings
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

class AdSettingsFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Reads and writes AppPreferences.sharedPreferences under "last_ad_report_url". A missing
         * key or a stored null reads back as an empty string, so callers never get null. The
         * setter uses apply(), so the write is queued, not necessarily finished, when it returns.
         */
        var lastAdReportUrl: String
            get() = AppPreferences.sharedPreferences.getString("last_ad_report_url", "") ?: ""
            set(value) {
                AppPreferences.sharedPreferences.edit().putString("last_ad_report_url", value).apply()
            }

        /**
         * Gives the summary text for an override row: the current override, or the placeholder
         * "(No override)" when AdSettings.adOverride is null. The four loaders below follow the
         * same pattern for their own fields.
         */
        private fun loadAdOverride(): String {
            return AdSettings.adOverride ?: "(No override)"
        }

        private fun loadOrderOverride(): String {
            return AdSettings.orderOverride ?: "(No override)"
        }

        private fun loadGamAdUnitOverride(): String {
            return AdOverrideSettings.gamUnitIdOverride ?: "(No override)"
        }

        private fun loadPreRollAdUnitOverride(): String {
            return AdOverrideSettings.prerollAdOverride ?: "(No override)"
        }

        private fun loadFlcpmOverride(): String {
            return AdOverrideSettings.flcpmOverride ?: "(No override)"
        }

        /** A debug toast about ad reporting; callers may be on a background thread, so it is shown on the main thread. */
        fun showDebugToast(message: String) {
            // The context comes from FlipboardManager rather than from a fragment, so this
            // companion function works without any fragment instance.
            val context = FlipboardManager.instance.context
            FlipboardManager.instance.runOnUiThread {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Adds the General category: a switch for ad fetch toasts, four ad placement override lists
     * and a row that copies the last ad report URL. Each list stores its chosen entry value as a
     * string and uses "-1" as its default.
     */
    private fun addGeneralCategory(context: Context, root: PreferenceScreen) {
        val generalPrefCategory = PreferenceCategory(context).apply {
            setTitle("General")
            setIconSpaceReserved(false)
        }
        root.addPreference(generalPrefCategory)
        // This call works only because the category is already in root and root is already the
        // fragment's screen. setDependency looks up "pref_key_enable_ads" through the preference
        // manager straight away. From then on the category is disabled whenever that switch is
        // off.
        generalPrefCategory.setDependency("pref_key_enable_ads")

        val enableAdsPref = SwitchPreferenceCompat(context).apply {
            setKey("pref_key_enable_ad_fetch_toast")
            setTitle("Enable ad fetch toast")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        generalPrefCategory.addPreference(enableAdsPref)

        // "-1" stands for "no override"
        val overrideAdPrepPref = ListPreference(context).apply {
            setKey("pref_key_ad_prep_override_flipping")
            setTitle("Ad Prep Override (Flipping)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Ad Prep Override (Flipping)")

            // Entries and entry values are index-aligned arrays of equal length. Picking the label
            // "3" stores "3", and the first label, which shows the configured adPrep, stores "-1".
            // That label is built once with the screen, so it shows the config value from that
            // moment.
            setEntries(arrayOf(
                    "(No override, default: ${FlipboardSettings.config.adPrep})",
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            ))
            setEntryValues(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))

            // With no stored value the list starts at "-1", so SimpleSummaryProvider shows the
            // "(No override, default: …)" entry as the summary.
            setDefaultValue("-1")
            setIconSpaceReserved(false)
        }
        generalPrefCategory.addPreference(overrideAdPrepPref)

        val overrideAdPrepPrefNGL = ListPreference(context).apply {
            setKey("pref_key_ad_prep_override_ngl")
            setTitle("Ad Prep Override (NGL)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Ad Prep Override (NGL)")

            setEntries(arrayOf(
                    "(No override, default: ${FlipboardSettings.config.adPrepNGL})",
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            ))
            setEntryValues(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))

            setDefaultValue("-1")
            setIconSpaceReserved(false)
        }
        generalPrefCategory.addPreference(overrideAdPrepPrefNGL)

        val overrideAdInsertionRangePref = ListPreference(context).apply {
            setKey("pref_key_ad_insertion_range_override_flipping")
            setTitle("Ad Insertion Range Override (Flipping)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Ad Insertion Range Override (Flipping)")

            // Unlike the ad prep lists, there is no "0" option: the choices run from 1 to 5. The
            // default shown is clamped with coerceAtLeast(1), so a configured range of 0 or below
            // is labelled as 1.
            setEntries(arrayOf(
                    "(No override, default: ${FlipboardSettings.config.adInsertionRange.coerceAtLeast(1)})",
                    "1", "2", "3", "4", "5"
            ))
            setEntryValues(arrayOf("-1", "1", "2", "3", "4", "5"))

            setDefaultValue("-1")
            setIconSpaceReserved(false)
        }
        generalPrefCategory.addPreference(overrideAdInsertionRangePref)

        val overrideAdInsertionRangePrefNGL = ListPreference(context).apply {
            setKey("pref_key_ad_insertion_range_override_ngl")
            setTitle("Ad Insertion Range Override (NGL)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Ad Insertion Range Override (NGL)")

            setEntries(arrayOf(
                "(No override, default: ${FlipboardSettings.config.adInsertionRangeNGL.coerceAtLeast(1)})",
                "1", "2", "3", "4", "5"
            ))
            setEntryValues(arrayOf("-1", "1", "2", "3", "4", "5"))

            setDefaultValue("-1")
            setIconSpaceReserved(false)
        }
        generalPrefCategory.addPreference(overrideAdInsertionRangePrefNGL)

        val copyS3UrlPref = Preference(context).apply {
            setTitle("Copy the last ad report's S3 url")
            // The summary is captured once, when the screen is built, so a URL saved later appears
            // only after the screen is recreated. The click handler below reads the current value
            // on each click.
            setSummary(lastAdReportUrl)
            setIconSpaceReserved(false)
            // Returning true marks the click as handled.
            setOnPreferenceClickListener {
                DimensionUtils.copyToClipboard(context, lastAdReportUrl)
                Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show()
                true
            }
        }
        generalPrefCategory.addPreference(copyS3UrlPref)
    }

    /**
     * Adds the Amazon category, which holds one test-mode switch; each change is saved and
     * followed by a close-app dialog.
     */
    private fun addAmazonCategory(context: Context, root: PreferenceScreen) {
        val amazonPrefCategory = PreferenceCategory(context).apply {
            setTitle("Amazon")
            setIconSpaceReserved(false)
        }
        root.addPreference(amazonPrefCategory)
        amazonPrefCategory.setDependency("pref_key_enable_ads")

        val enableTestModePref = SwitchPreferenceCompat(context).apply {
            setKey("pref_key_enable_amazon_aps_test_mode")
            setTitle("Enable Amazon ads test mode")
            setDefaultValue(false)
            // value is Any?, so only a Boolean true gives "enabled"; anything else, including
            // null, is reported as "disabled". Returning true lets the switch save its new state.
            setOnPreferenceChangeListener { _, value ->
                val mode = if (value == true) "enabled" else "disabled"
                AppRestarter.showCloseAppDialog(context, "Test mode $mode")
                true
            }
            setIconSpaceReserved(false)
        }
        amazonPrefCategory.addPreference(enableTestModePref)
    }

    /**
     * Adds the Flint category: base URL, ad override and order override rows that edit AdSettings
     * through its dialogs, plus a list that overrides the persistent video ad frequency cap.
     */
    private fun addFlintCategory(context: Context, root: PreferenceScreen) {
        val prismPrefCategory = PreferenceCategory(context).apply {
            setTitle("Flint")
            setIconSpaceReserved(false)
        }
        root.addPreference(prismPrefCategory)
        prismPrefCategory.setDependency("pref_key_enable_ads")

        val flintBaseUrlPref = Preference(context).apply {
            setTitle("Flint base URL")
            setSummary(AdSettings.baseUrl)
            setOnPreferenceClickListener {
                // Inside this callback, this is the Preference from apply. When showBaseUrlDialog
                // invokes it, the row's own summary is refreshed from AdSettings.baseUrl before
                // the close-app dialog is shown.
                AdSettings.showBaseUrlDialog(context) {
                    this.setSummary(AdSettings.baseUrl)
                    AppRestarter.showCloseAppDialog(context, "Flint base URL changed")
                }
                true
            }
            setIconSpaceReserved(false)
        }
        prismPrefCategory.addPreference(flintBaseUrlPref)

        val adOverridePref = Preference(context).apply {
            setTitle("Ad override")
            setSummary(loadAdOverride())
            setOnPreferenceClickListener {
                // The summary is reloaded through loadAdOverride, so if adOverride is null after
                // the dialog, the row shows "(No override)".
                AdSettings.showAdOverrideDialog(context) {
                    this.setSummary(loadAdOverride())
                }
                true
            }
            setIconSpaceReserved(false)
        }
        prismPrefCategory.addPreference(adOverridePref)

        val orderOverridePref = Preference(context).apply {
            setTitle("Order override")
            setSummary(loadOrderOverride())
            setOnPreferenceClickListener {
                AdSettings.showOrderOverrideDialog(context) {
                    this.setSummary(loadOrderOverride())
                }
                true
            }
            setIconSpaceReserved(false)
        }
        prismPrefCategory.addPreference(orderOverridePref)

        val videoAdFrequencyCapPref = ListPreference(context).apply {
            setKey("pref_key_persistent_video_ad_frequency_cap_override")
            setTitle("Persistent Video Ad Frequency Cap Override")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Persistent Video Ad Frequency Cap Override")

            // Read once to label the no-override entry; a later config change does not update the
            // label while the screen is open.
            val currentValue = FlipboardSettings.config.showPersistentVideoTimeoutSeconds
            setEntries(arrayOf(
                "(No override, default: ${currentValue}s)",
                "Disable frequency cap", "30 seconds", "1 minute (60s)", "5 minutes (300s)", "1 hour (3600s)"
            ))
            // The values are seconds stored as strings, in the same order as the labels. "1 minute
            // (60s)" stores "60", "Disable frequency cap" stores "0", and the no-override label
            // stores "-1".
            setEntryValues(arrayOf("-1", "0", "30", "60", "300", "3600"))

            setDefaultValue("-1")
            setIconSpaceReserved(false)
        }
        prismPrefCategory.addPreference(videoAdFrequencyCapPref)
    }

    /**
     * Adds the GAM category: two switches, for direct requests and the toolbar debug menu, and
     * three rows that edit AdOverrideSettings through its dialogs.
     */
    private fun addGamCategory(context: Context, root: PreferenceScreen) {
        val dfpPrefCategory = PreferenceCategory(context).apply {
            setTitle("GAM")
            setIconSpaceReserved(false)
        }
        root.addPreference(dfpPrefCategory)
        dfpPrefCategory.setDependency("pref_key_enable_ads")

        // This switch has no change listener, so toggling it only saves the value and shows
        // nothing.
        val directRequestPref = SwitchPreferenceCompat(context).apply {
            setKey("pref_key_enable_dfp_direct_request")
            setTitle("Enable GAM direct request")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        dfpPrefCategory.addPreference(directRequestPref)

        val gamDebugMenuPref = SwitchPreferenceCompat(context).apply {
            setKey("pref_key_enable_dfp_debug_menu_in_toolbar")
            setTitle("Enable GAM debug menu in Toolbar overflow")
            setDefaultValue(false)
            // Follows the same pattern as the Amazon test-mode switch: only a Boolean true gives
            // "enabled", and the new state is kept because the listener returns true.
            setOnPreferenceChangeListener { _, value ->
                val mode = if (value == true) "enabled" else "disabled"
                AppRestarter.showCloseAppDialog(context, "GAM debug menu $mode")
                true
            }
            setIconSpaceReserved(false)
        }
        dfpPrefCategory.addPreference(gamDebugMenuPref)

        val gamAdUnitOverridePref = Preference(context).apply {
            setTitle("GAM Ad Unit ID Override")
            setSummary(loadGamAdUnitOverride())
            setOnPreferenceClickListener {
                // The callback re-reads gamUnitIdOverride, so the summary shows whatever the
                // dialog left stored, or "(No override)" when it is null.
                AdOverrideSettings.showUnitIdOverrideDialog(context) {
                    this.setSummary(loadGamAdUnitOverride())
                }
                true
            }
            setIconSpaceReserved(false)
        }
        dfpPrefCategory.addPreference(gamAdUnitOverridePref)

        val preRollAdUnitOverridePref = Preference(context).apply {
            setTitle("Pre-roll Ad Unit ID Override")
            setSummary(loadPreRollAdUnitOverride())
            setOnPreferenceClickListener {
                AdOverrideSettings.showPrerollAdOverrideDialog(context) {
                    this.setSummary(loadPreRollAdUnitOverride())
                }
                true
            }
            setIconSpaceReserved(false)
        }
        dfpPrefCategory.addPreference(preRollAdUnitOverridePref)

        val overrideFlcpmPref = Preference(context).apply {
            setTitle("FLCPM Override")
            setSummary(loadFlcpmOverride())
            setOnPreferenceClickListener {
                AdOverrideSettings.showFlcpmOverrideDialog(context) {
                    this.setSummary(loadFlcpmOverride())
                }
                true
            }
            setIconSpaceReserved(false)
        }
        dfpPrefCategory.addPreference(overrideFlcpmPref)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is created or attached, so every keyed preference here reads
        // and writes the "flipboard_settings" file.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val root = preferenceManager.createPreferenceScreen(context)

        SwitchPreferenceCompat(context).run {
            setKey("pref_key_enable_ads")
            setTitle("Enable ads")
            setSummary("(currently only applies to Flipping UI)")
            // Ads are on by default, so with nothing stored the four categories start out enabled.
            setDefaultValue(true)
            setIconSpaceReserved(false)
            root.addPreference(this)
        }

        // Root must be attached before the categories are added. Each add*Category call runs
        // setDependency on "pref_key_enable_ads", and that lookup goes through the preference
        // manager's current screen, which must already hold the switch.
        setPreferenceScreen(root)

        // The categories appear on screen in call order: General, Flint, GAM, Amazon.
        addGeneralCategory(context, root)
        addFlintCategory(context, root)
        addGamCategory(context, root)
        addAmazonCategory(context, root)
    }
}
