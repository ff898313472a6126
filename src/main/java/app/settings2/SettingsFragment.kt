package app.settings2

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.feed.setUppercaseTitle
import dialogs.AlertDialogBuilder
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import resources.R

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val root = preferenceManager.createPreferenceScreen(context)
        addSettingsCategory(context, root)
        addLogoutPreference(context, root)
        U(root)
    }

    private fun addLogoutPreference(
        context: Context,
        root: PreferenceScreen
    ) {
        val logoutPrefCategory = FLPreferenceCategory(context)
        logoutPrefCategory.setEmptyTitleMargins(true)
        logoutPrefCategory.B0(false)
        root.W0(logoutPrefCategory)

        val logoutPreference = Preference(context)
        logoutPreference.O0(R.string.log_out)
        logoutPreference.setOnPreferenceClickListener {
            showLogoutDialog(context, this, it)
        }
        logoutPreference.B0(false)
        logoutPrefCategory.W0(logoutPreference)
    }

    private fun showLogoutDialog(
        context: Context,
        settingsFragment: SettingsFragment,
        it: Preference
    ): Boolean {
        AlertDialogBuilder(context)
            .setUppercaseTitle(
                settingsFragment.getString(
                    R.string.confirm_log_out,
                    settingsFragment.getString(
                        R.string.flipboard_app_title
                    )
                )
            )
            .setMessage(R.string.log_out_warning)
            .setPositiveButton(R.string.log_out) { dialog, which ->
                logOut(
                    settingsFragment,
                    dialog,
                    which
                )
            }
            .setNegativeButton(
                R.string.cancel, null
            )
            .show()
        return true
    }

    private fun logOut(
        settingsFragment: SettingsFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        FlipboardManager.accessor.getInstance().logOut(settingsFragment.activity)
    }

    private fun addSettingsCategory(context: Context, root: PreferenceScreen) {
        val settingsCategory = FLPreferenceCategory(context)
        settingsCategory.setEmptyTitleMargins(true)
        settingsCategory.B0(false)
        root.W0(settingsCategory)

        val editionPreference = Preference(context)
        editionPreference.O0(R.string.edition)
        val prefEdition = editionPreference
        prefEdition.setOnPreferenceClickListener {
            openEditionSettings(context, it)
        }
        editionPreference.B0(false)
        settingsCategory.W0(editionPreference)

        val languagePreference = Preference(context)
        languagePreference.O0(R.string.app_language)
        val prefLang = languagePreference
        prefLang.setOnPreferenceClickListener {
            openLanguageSettings(context, it)
        }
        languagePreference.B0(false)
        settingsCategory.W0(languagePreference)

        val accessibilityPreference = Preference(context)
        val labelResId = R.string.settings_title_accessibility

        accessibilityPreference.O0(labelResId)
        accessibilityPreference.C0(
            GenericFragmentActivity.createIntentWithToolbarStyle(
                context,
                getString(labelResId),
                2,
                "settings",
                1
            )
        )
        accessibilityPreference.B0(false)
        settingsCategory.W0(accessibilityPreference)

        val autoSyncPref = SwitchPreferenceCompat(context)
        autoSyncPref.X0(FlipboardManager.accessor.getInstance().getUser().autoSyncEnabled)
        autoSyncPref.O0(R.string.settings_title_autoSaveToConfigDB)
        autoSyncPref.setOnPreferenceClickListener {
            toggleAutoSync(autoSyncPref, context, it)
        }
        autoSyncPref.B0(false)
        settingsCategory.W0(autoSyncPref)
    }

    private fun openEditionSettings(context: Context, it: Preference): Boolean {
        GenericActivity.launcher.launch(context, 1)
        return true
    }
    private fun openLanguageSettings(context: Context, it: Preference): Boolean {
        GenericActivity.launcher.launch(context, 0)
        return true
    }

    private fun toggleAutoSync(
        autoSyncPref: SwitchPreferenceCompat,
        context: Context,
        it: Preference
    ): Boolean {
        val currentAutoSync = autoSyncPref.W0()
        AppPromptManager.showUpdatePrivacyDialog(
            context,
            currentAutoSync,
            { autoSyncPref.w0(false) },
            { autoSyncPref.w0(true) },
            { autoSyncPref.X0(currentAutoSync.not()) },
        )
        return true
    }
}
