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
import flipboard.service.AppConfig
import flipboard.service.AppPreferences

class AdSettingsFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Never null: a missing key and a stored null both come back as an empty string.
         */
        var lastAdReportUrl: String
            get() = AppPreferences.getSharedPreferences().getString("last_ad_report_url", "") ?: ""
            set(value) {
                AppPreferences.getSharedPreferences().edit().putString("last_ad_report_url", value).apply()
            }

        /**
         * The load helpers turn a null override into a readable placeholder for the summaries
         * below.
         */
        private fun loadAdOverride(): String {
            return AdSettings.adOverride() ?: "(No override)"
        }

        private fun loadOrderOverride(): String {
            return AdSettings.orderOverride() ?: "(No override)"
        }

        private fun loadGamAdUnitOverride(): String {
            return AdOverrideSettings.gamAdUnitIdOverride() ?: "(No override)"
        }

        private fun loadPreRollAdUnitOverride(): String {
            return AdOverrideSettings.preRollAdUnitIdOverride() ?: "(No override)"
        }

        private fun loadFlcpmOverride(): String {
            return AdOverrideSettings.flcpmOverride() ?: "(No override)"
        }
    }

    private fun addGeneralCategory(context: Context, root: PreferenceScreen) {
        val generalPrefCategory = PreferenceCategory(context).apply {
            P0("General")
            B0(false)
        }
        root.W0(generalPrefCategory)
        generalPrefCategory.v0("pref_key_enable_ads")

        val enableAdsPref = SwitchPreferenceCompat(context).apply {
            D0("pref_key_enable_ad_fetch_toast")
            P0("Enable ad fetch toast")
            u0(false)
            B0(false)
        }
        generalPrefCategory.W0(enableAdsPref)

        // "-1" stands for "no override"
        val overrideAdPrepPref = ListPreference(context).apply {
            D0("pref_key_ad_prep_override_flipping")
            P0("Ad Prep Override (Flipping)")
            N0(ListPreference.SimpleSummaryProvider.getInstance())
            d1("Ad Prep Override (Flipping)")

            k1(arrayOf(
                    "(No override, default: ${AppConfig.current().adPrep})",
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            ))
            l1(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))

            u0("-1")
            B0(false)
        }
        generalPrefCategory.W0(overrideAdPrepPref)

        val overrideAdPrepPrefNGL = ListPreference(context).apply {
            D0("pref_key_ad_prep_override_ngl")
            P0("Ad Prep Override (NGL)")
            N0(ListPreference.SimpleSummaryProvider.getInstance())
            d1("Ad Prep Override (NGL)")

            // Same pairing as the flipping list, but the default label comes from the NGL config
            // value.
            k1(arrayOf(
                    "(No override, default: ${AppConfig.current().adPrepNGL})",
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            ))
            l1(arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"))

            u0("-1")
            B0(false)
        }
        generalPrefCategory.W0(overrideAdPrepPrefNGL)

        val overrideAdInsertionRangePref = ListPreference(context).apply {
            D0("pref_key_ad_insertion_range_override_flipping")
            P0("Ad Insertion Range Override (Flipping)")
            N0(ListPreference.SimpleSummaryProvider.getInstance())
            d1("Ad Insertion Range Override (Flipping)")

            // The label shows the default raised to at least 1, e.g. a configured 0 is shown as 1,
            // since the list offers 1 to 5 only.
            k1(arrayOf(
                    "(No override, default: ${AppConfig.current().adInsertionRange.coerceAtLeast(1)})",
                    "1", "2", "3", "4", "5"
            ))
            // Six values pair with the six entries above; "-1" again means no override.
            l1(arrayOf("-1", "1", "2", "3", "4", "5"))

            u0("-1")
            B0(false)
        }
        generalPrefCategory.W0(overrideAdInsertionRangePref)

        val overrideAdInsertionRangePrefNGL = ListPreference(context).apply {
            D0("pref_key_ad_insertion_range_override_ngl")
            P0("Ad Insertion Range Override (NGL)")
            N0(ListPreference.SimpleSummaryProvider.getInstance())
            d1("Ad Insertion Range Override (NGL)")

            k1(arrayOf(
                "(No override, default: ${AppConfig.current().adInsertionRangeNGL.coerceAtLeast(1)})",
                "1", "2", "3", "4", "5"
            ))
            l1(arrayOf("-1", "1", "2", "3", "4", "5"))

            u0("-1")
            B0(false)
        }
        generalPrefCategory.W0(overrideAdInsertionRangePrefNGL)

        val copyS3UrlPref = Preference(context).apply {
            P0("Copy the last ad report's S3 url")
            // The summary holds the URL read when the screen was built; the click handler reads it
            // again so the current value is always copied.
            M0(lastAdReportUrl)
            B0(false)
            H0 {
                DimensionUtils.copyToClipboard(context, lastAdReportUrl)
                Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show()
                true
            }
        }
        generalPrefCategory.W0(copyS3UrlPref)
    }

    private fun addAmazonCategory(context: Context, root: PreferenceScreen) {
        val amazonPrefCategory = PreferenceCategory(context).apply {
            P0("Amazon")
            B0(false)
        }
        root.W0(amazonPrefCategory)
        amazonPrefCategory.v0("pref_key_enable_ads")

        val enableTestModePref = SwitchPreferenceCompat(context).apply {
            D0("pref_key_enable_amazon_aps_test_mode")
            P0("Enable Amazon ads test mode")
            u0(false)
            // Test mode changes prompt the close-app dialog; returning true keeps the new value.
            G0 { _, value ->
                val mode = if (value == true) "enabled" else "disabled"
                AppRestarter.showCloseAppDialog(context, "Test mode $mode")
                true
            }
            B0(false)
        }
        amazonPrefCategory.W0(enableTestModePref)
    }

    private fun addFlintCategory(context: Context, root: PreferenceScreen) {
        val prismPrefCategory = PreferenceCategory(context).apply {
            P0("Flint")
            B0(false)
        }
        root.W0(prismPrefCategory)
        prismPrefCategory.v0("pref_key_enable_ads")

        val flintBaseUrlPref = Preference(context).apply {
            P0("Flint base URL")
            M0(AdSettings.flintBaseUrl())
            H0 {
                // After the edit, the summary is read back from storage so it shows what was
                // actually saved, then the close-app dialog is offered.
                AdSettings.editFlintBaseUrl(context) {
                    this.M0(AdSettings.flintBaseUrl())
                    AppRestarter.showCloseAppDialog(context, "Flint base URL changed")
                }
                true
            }
            B0(false)
        }
        prismPrefCategory.W0(flintBaseUrlPref)

        val adOverridePref = Preference(context).apply {
            P0("Ad override")
            M0(loadAdOverride())
            H0 {
                // The summary is reloaded after editing so a cleared override shows the
                // placeholder again.
                AdSettings.editAdOverride(context) {
                    this.M0(loadAdOverride())
                }
                true
            }
            B0(false)
        }
        prismPrefCategory.W0(adOverridePref)

        val orderOverridePref = Preference(context).apply {
            P0("Order override")
            M0(loadOrderOverride())
            H0 {
                AdSettings.editOrderOverride(context) {
                    this.M0(loadOrderOverride())
                }
                true
            }
            B0(false)
        }
        prismPrefCategory.W0(orderOverridePref)

        val videoAdFrequencyCapPref = ListPreference(context).apply {
            D0("pref_key_persistent_video_ad_frequency_cap_override")
            P0("Persistent Video Ad Frequency Cap Override")
            N0(ListPreference.SimpleSummaryProvider.getInstance())
            d1("Persistent Video Ad Frequency Cap Override")

            // "0" disables the cap, and the other values are seconds, e.g. "300" is the 5-minute
            // entry; "-1" falls back to this configured timeout.
            val currentValue = AppConfig.current().showPersistentVideoTimeoutSeconds
            k1(arrayOf(
                "(No override, default: ${currentValue}s)",
                "Disable frequency cap", "30 seconds", "1 minute (60s)", "5 minutes (300s)", "1 hour (3600s)"
            ))
            l1(arrayOf("-1", "0", "30", "60", "300", "3600"))

            u0("-1")
            B0(false)
        }
        prismPrefCategory.W0(videoAdFrequencyCapPref)
    }

    private fun addGamCategory(context: Context, root: PreferenceScreen) {
        val dfpPrefCategory = PreferenceCategory(context).apply {
            P0("GAM")
            B0(false)
        }
        root.W0(dfpPrefCategory)
        dfpPrefCategory.v0("pref_key_enable_ads")

        val directRequestPref = SwitchPreferenceCompat(context).apply {
            D0("pref_key_enable_dfp_direct_request")
            P0("Enable GAM direct request")
            u0(false)
            B0(false)
        }
        dfpPrefCategory.W0(directRequestPref)

        val gamDebugMenuPref = SwitchPreferenceCompat(context).apply {
            D0("pref_key_enable_dfp_debug_menu_in_toolbar")
            P0("Enable GAM debug menu in Toolbar overflow")
            K0(false)
            u0(false)
            G0 { _, value ->
                val mode = if (value == true) "enabled" else "disabled"
                AppRestarter.showCloseAppDialog(context, "GAM debug menu $mode")
                true
            }
            B0(false)
        }
        dfpPrefCategory.W0(gamDebugMenuPref)

        val gamAdUnitOverridePref = Preference(context).apply {
            P0("GAM Ad Unit ID Override")
            M0(loadGamAdUnitOverride())
            H0 {
                AdOverrideSettings.editGamAdUnitIdOverride(context) {
                    this.M0(loadGamAdUnitOverride())
                }
                true
            }
            B0(false)
        }
        dfpPrefCategory.W0(gamAdUnitOverridePref)

        val preRollAdUnitOverridePref = Preference(context).apply {
            P0("Pre-roll Ad Unit ID Override")
            M0(loadPreRollAdUnitOverride())
            H0 {
                AdOverrideSettings.editPreRollAdUnitIdOverride(context) {
                    this.M0(loadPreRollAdUnitOverride())
                }
                true
            }
            B0(false)
        }
        dfpPrefCategory.W0(preRollAdUnitOverridePref)

        val overrideFlcpmPref = Preference(context).apply {
            P0("FLCPM Override")
            M0(loadFlcpmOverride())
            H0 {
                AdOverrideSettings.editFlcpmOverride(context) {
                    this.M0(loadFlcpmOverride())
                }
                true
            }
            B0(false)
        }
        dfpPrefCategory.W0(overrideFlcpmPref)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val root = preferenceManager.createPreferenceScreen(context)

        // The master ads switch defaults to on and is added first, before the category sections.
        SwitchPreferenceCompat(context).run {
            D0("pref_key_enable_ads")
            P0("Enable ads")
            M0("(currently only applies to Flipping UI)")
            u0(true)
            B0(false)
            root.W0(this)
        }

        // The screen is set before the categories are added, and each category is attached to root
        // before its later setup steps.
        setPreferenceScreen(root)

        addGeneralCategory(context, root)
        addFlintCategory(context, root)
        addGamCategory(context, root)
        addAmazonCategory(context, root)
    }
}
