/*
 * Builds the top-level settings screen in code: one category holds the edition, language,
 * accessibility and auto-sync entries, and a second category holds the log-out entry. Edition and
 * language clicks launch GenericActivity with different codes, and accessibility opens a prebuilt
 * intent. The switch goes through a privacy dialog that flips it. Log out asks for confirmation
 * before calling logout on the shared manager instance with the hosting activity.
 */
package app.settings2

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.feed.setUppercaseTitle
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import app.R

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val root = preferenceManager.createPreferenceScreen(context)
        addSettingsCategory(context, root)
        addLogoutPreference(context, root)
        setPreferenceScreen(root)
    }

    private fun addLogoutPreference(
        context: Context,
        root: PreferenceScreen
    ) {
        val logoutPrefCategory = FLPreferenceCategory(context)
        logoutPrefCategory.setEmptyTitleMargins(true)
        logoutPrefCategory.setIconSpaceReserved(false)
        // The category is attached to root before its children are added, so it already has a
        // PreferenceManager to pass on to them.
        root.addPreference(logoutPrefCategory)

        val logoutPreference = Preference(context)
        logoutPreference.setTitle(R.string.log_out)
        logoutPreference.setOnPreferenceClickListener {
            // The handler returns showLogoutDialog's true, which marks the click as handled;
            // logging out happens only from the dialog's positive button.
            showLogoutDialog(context, this, it)
        }
        logoutPreference.setIconSpaceReserved(false)
        logoutPrefCategory.addPreference(logoutPreference)
    }

    private fun showLogoutDialog(
        context: Context,
        settingsFragment: SettingsFragment,
        it: Preference
    ): Boolean {
        // The title formats confirm_log_out with the app title string, and Cancel has a null
        // listener, so it only dismisses the dialog.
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
        // Only the fragment's current activity is handed to logout, and the dialog closes through
        // the builder's default button behaviour.
        FlipboardManager.accessor.getInstance().logout(settingsFragment.activity)
    }

    private fun addSettingsCategory(context: Context, root: PreferenceScreen) {
        val settingsCategory = FLPreferenceCategory(context)
        settingsCategory.setEmptyTitleMargins(true)
        settingsCategory.setIconSpaceReserved(false)
        root.addPreference(settingsCategory)

        val editionPreference = Preference(context)
        editionPreference.setTitle(R.string.edition)
        val prefEdition = editionPreference
        prefEdition.setOnPreferenceClickListener {
            openEditionSettings(context, it)
        }
        editionPreference.setIconSpaceReserved(false)
        settingsCategory.addPreference(editionPreference)

        val languagePreference = Preference(context)
        languagePreference.setTitle(R.string.app_language)
        val prefLang = languagePreference
        prefLang.setOnPreferenceClickListener {
            openLanguageSettings(context, it)
        }
        languagePreference.setIconSpaceReserved(false)
        settingsCategory.addPreference(languagePreference)

        val accessibilityPreference = Preference(context)
        val labelResId = R.string.settings_title_accessibility

        accessibilityPreference.setTitle(labelResId)
        // This entry has no click listener, unlike edition and language; when it is tapped, the
        // preference framework starts this intent, with the toolbar arguments 2, "settings" and 1
        // passed as they are.
        accessibilityPreference.setIntent(
            GenericFragmentActivity.createIntentWithToolbarStyle(
                context,
                getString(labelResId),
                2,
                "settings",
                1
            )
        )
        accessibilityPreference.setIconSpaceReserved(false)
        settingsCategory.addPreference(accessibilityPreference)

        val autoSyncPref = SwitchPreferenceCompat(context)
        // The switch's initial state is read from the user's privateProfile flag.
        autoSyncPref.setChecked(FlipboardManager.accessor.getInstance().user.privateProfile)
        autoSyncPref.setTitle(R.string.settings_title_autoSaveToConfigDB)
        autoSyncPref.setOnPreferenceClickListener {
            toggleAutoSync(autoSyncPref, context, it)
        }
        autoSyncPref.setIconSpaceReserved(false)
        settingsCategory.addPreference(autoSyncPref)
    }

    private fun openEditionSettings(context: Context, it: Preference): Boolean {
        // Edition launches with code 1 and language with code 0; that code is the only difference
        // between the two handlers.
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
        // isChecked is read when the listener runs. The three lambdas passed to
        // showUpdatePrivacyDialog disable the switch, re-enable it, and set it to the opposite of
        // that captured value, and the dialog decides when each one runs.
        val currentAutoSync = autoSyncPref.isChecked
        AppPromptManager.showUpdatePrivacyDialog(
            context,
            currentAutoSync,
            { autoSyncPref.setEnabled(false) },
            { autoSyncPref.setEnabled(true) },
            { autoSyncPref.setChecked(currentAutoSync.not()) },
        )
        return true
    }
}
