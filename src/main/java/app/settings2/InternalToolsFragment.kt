/*
 * Builds an internal tools settings screen entirely in code: onCreatePreferences creates one
 * PreferenceScreen and hands it to seven add…Preferences helpers in turn, and each helper appends
 * one titled category with its rows. Keyed rows are stored by the preference framework. Action
 * rows run click listeners that open choosers, post mock notifications or launch activities, and
 * several offer to close the app through AppRestarter after a change. The issue section viewer
 * goes from a number dialog to tryOpenDebugSection, which fetches the issue on a coroutine in the
 * fragment's scope and, when the expected attachment exists, passes it to
 * tryOpenDebugSectionWithJsonUrl to launch the section. onDestroy cancels the scope's job, which
 * cancels any such coroutine still running.
 */
package app.settings2

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionLayoutEngine
import flipboard.model.NotificationMessage
import flipboard.service.AppPreferences
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import app.bridge.CcpaConsent
import app.bridge.GdprConsentManager
import app.bridge.LocaleManager
import app.feed.setUppercaseTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.R
import notifications.NotificationHandler
import dialogs.ProgressDialog

/**
 * Apart from the coroutine scope, the fragment keeps no fields. Each row's summary is set when the
 * screen is built and changes afterwards only through that row's own callbacks or summary
 * provider.
 */
class InternalToolsFragment : PreferenceFragmentCompat() {
    /**
     * Parent job of every coroutine launched in scope, so cancelling it in onDestroy cancels them
     * all.
     */
    private val job = Job()
    /**
     * Main is only the default here. tryOpenDebugSection launches on Dispatchers.IO for its
     * network calls, and showToastOnMainThread switches back to Main for the toast.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        // Every keyed preference on this screen reads from and writes to this named file.
        // isForceEnableServerTracing and the app mode listener read the same keys through
        // AppPreferences.sharedPreferences.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        // requireContext throws if the fragment is not attached. This one context is passed to
        // every helper and captured by their listeners.
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Categories appear on screen in the order of these calls, not in the order the helpers
        // are declared in the class.
        addServerPreferences(context, preferenceScreen)
        addLocalizationPreferences(context, preferenceScreen)
        addGeneralPreferences(context, preferenceScreen)
        addFeedsPreferences(context, preferenceScreen)
        addPushNotificationPreferences(context, preferenceScreen)
        addCcpaConsentPreferences(context, preferenceScreen)
        addGdprConsentPreferences(context, preferenceScreen)

        // The screen is attached only after every category and row has been added to it.
        setPreferenceScreen(preferenceScreen)
    }

    override fun onDestroy() {
        // Cancels the job before the fragment is torn down, so an issue fetch still in flight is
        // cancelled with it.
        job.cancel()
        super.onDestroy()
    }

    private fun addLocalizationPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Localization"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        category.addPreference(Preference(context).apply {
            title = "Locale Override"
            // Set once here from getLocaleOverrideLabel. Afterwards it is refreshed only in the
            // dialog callback below.
            summary = getLocaleOverrideLabel()
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clicked ->
                // Remember the locale before the dialog so that a change can be detected afterwards.
                val localeAtStart = LocaleManager.getEffectiveLocale()
                // The callback runs after the dialog finishes. It always refreshes the row's own
                // summary, reached through the apply receiver, but it offers to close the app only
                // when the effective locale differs from localeAtStart. Choosing the same locale
                // again therefore brings up no prompt.
                LocaleManager.showLocaleDialog(context) {
                    summary = getLocaleOverrideLabel()
                    val locale = LocaleManager.getEffectiveLocale()
                    if (locale != localeAtStart) {
                        AppRestarter.showCloseAppDialog(context, "Locale changed")
                    }
                }
                true
            }
        })
    }

    /**
     * Each row builds a NotificationMessage by hand and passes it straight to
     * NotificationHandler.handleNotification, without any network involvement. Each message uses
     * the current user's uid.
     */
    private fun addPushNotificationPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Push Notifications"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        category.addPreference(Preference(context).apply {
            title = "Mock push notification (addedpost)"
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val message = NotificationMessage().apply {
                    // Read at click time, so the current user at the moment of the click is used,
                    // not the user when the screen was built.
                    uid = FlipboardManager.instance.currentUser.uid
                    alert = "Somebody flipped a story into Some Magazine: Story Title"
                    group = NotificationMessage.Group().apply {
                        // The group type and usage_event_type change together per row: addedPost
                        // with fl.soc.addedpost here, then commentedYourPost and
                        // commentedPostYouCommented in the next two rows.
                        type = "addedPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            // The actor and magazine fields are identical in the three grouped
                            // rows; only the alert text, the group type and the event type differ.
                            uid = 0L
                            name = "Somebody"
                            image =
                                "https://about.app.example/images/logo-250.png"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.addedpost"
                }

                NotificationHandler.handleNotification(context, message)
                true
            }
        })

        category.addPreference(Preference(context).apply {
            title = "Mock push notification (commentedyourpost)"
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val message = NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    alert = "Somebody commented on your flip in Some Magazine"
                    group = NotificationMessage.Group().apply {
                        type = "commentedYourPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0L
                            name = "Somebody"
                            image =
                                "https://about.app.example/images/logo-250.png"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedyourpost"
                }

                NotificationHandler.handleNotification(context, message)
                true
            }
        })

        category.addPreference(Preference(context).apply {
            title = "Mock push notification (commentedpostyoucommented)"
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val message = NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    alert = "Somebody also commented on your flip in Some Magazine"
                    group = NotificationMessage.Group().apply {
                        type = "commentedPostYouCommented"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0L
                            name = "Somebody"
                            image =
                                "https://about.app.example/images/logo-250.png"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedpostyoucommented"
                }

                NotificationHandler.handleNotification(context, message)
                true
            }
        })

        category.addPreference(Preference(context).apply {
            title = "Mock push notification story"
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Unlike the three rows above, this message sets no group. It carries a title, a
                // small image and an actionURL deep link instead, and it reuses the addedpost
                // usage event type.
                val message = NotificationMessage()
                val currentUser = FlipboardManager.instance.currentUser
                message.uid = currentUser.uid
                message.title = "Ukraine Crisis"
                message.alert =
                    "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."
                message.smallImage =
                    "https://images.app.example/storage.googleapis.com/0948595c73642bb0830e17ac46142746a7a4915f/_small.jpeg"
                message.actionURL =
                    "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FGdry_f_STwWsl-LOSlGi3g%253Am%253A43591897"
                message.usage_event_type = "fl.soc.addedpost"
                NotificationHandler.handleNotification(context, message)
                true
            }
        })
    }

    private fun addServerPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Server"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        category.addPreference(Preference(context).apply {
            title = "Flap base URL"
            // Shows the effective base URL as read when the screen is built. The chooser callback
            // below refreshes it.
            summary = FlapBaseUrlSettings.effectiveBaseUrl
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clicked ->
                FlapBaseUrlSettings.showBaseUrlChooser(context) {
                    summary = FlapBaseUrlSettings.effectiveBaseUrl
                    AppRestarter.showCloseAppDialog(context, "Flap base URL changed")
                }
                true
            }
        })

        category.addPreference(SwitchPreferenceCompat(context).apply {
            // Stored under this key with a false default. isForceEnableServerTracing reads the
            // same key with the same default.
            key = "force_enable_server_tracing"
            title = "Force enable server tracing"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Request Logs"
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Starts GenericFragmentActivity with the "Request Logs" title. The 3 and
                // "settings" arguments are passed to createIntent unchanged, and createIntent
                // interprets them.
                val intent = GenericFragmentActivity.createIntent(
                    context,
                    "Request Logs",
                    3,
                    "settings"
                )
                startActivity(intent)
                true
            }
        })
    }

    /**
     * Callers run on Dispatchers.IO, so this hops to Main before showing the toast. message can be
     * null when a caught exception has no message.
     */
    private suspend fun showToastOnMainThread(message: String?) = withContext(Dispatchers.Main) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows a progress dialog, stores the number, then fetches the issue off the main thread. The
     * dialog is dismissed here after a missing attachment or a caught throwable. Otherwise
     * tryOpenDebugSectionWithJsonUrl dismisses it after launching or failing.
     */
    private fun tryOpenDebugSection(jiraNumber: String, isInHomeCarousel: Boolean) {
        // Needs an attached activity; requireActivity throws otherwise. The dialog is shown before
        // any work starts.
        val progressDialog = ProgressDialog(requireActivity(), "Just wait ⏳")
        progressDialog.show()

        // Save Jira number for future reuse
        AppPreferences.sharedPreferences.edit().apply { putString("pref_default_jira_number", jiraNumber) }.apply()

        // The number was saved before the fetch, so a failed lookup still pre-fills the dialog
        // next time. The dialog reads the same key with an empty default.
        scope.launch(Dispatchers.IO) {
            try {
                val bugbotApi = FlipboardManager.instance.jiraClient.client
                val debugJiraInformation = bugbotApi.getIssue(jiraNumber)
                // Takes the first attachment whose filename is exactly selectedSection.json. A
                // null attachment list, no matching file or a null jsonUrl all lead to the else
                // branch.
                val selectedSectionJsonUrl =
                    debugJiraInformation.fields.attachments?.find { it.filename == "selectedSection.json" }?.jsonUrl
                if (selectedSectionJsonUrl != null) {
                    tryOpenDebugSectionWithJsonUrl(
                        selectedSectionJsonUrl = selectedSectionJsonUrl,
                        jiraNumberInput = jiraNumber,
                        dialog = progressDialog,
                        isInHomeCarousel = isInHomeCarousel
                    )
                } else {
                    showToastOnMainThread("Error retrieving selected section from given issue")
                    progressDialog.dismiss()
                }
            } catch (exception: Throwable) {
                showToastOnMainThread(exception.message)
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Runs inside the IO coroutine started by tryOpenDebugSection. It fetches the selected
     * section, then launches it through SectionLauncher.fromSidebar with a synthetic id built from
     * the issue number. For example, number 1234 gives an id ending in debug_section_1234.
     */
    private suspend fun tryOpenDebugSectionWithJsonUrl(
        selectedSectionJsonUrl: String,
        jiraNumberInput: String,
        dialog: Dialog,
        isInHomeCarousel: Boolean
    ) {
        try {
            val bugbotApi = FlipboardManager.instance.jiraClient.client
            val section = bugbotApi.fetchSelectedSection(selectedSectionJsonUrl)
            SectionLauncher.apply {
                fromSidebar(
                    "flipboard/synthetic/debug_section_${jiraNumberInput}",
                    section.tocSection.feedType,
                    section.tocSection.title ?: "This section didn't have a title",
                    section.sidebar,
                    section.items
                ).launch(requireContext(), "internalToolsFragment") {
                    // Puts the isInHomeCarousel choice on the launch intent as the
                    // mock_home_carousel extra. The choice comes from which dialog button was
                    // pressed.
                    it.putExtra("mock_home_carousel", isInHomeCarousel)
                }
                // Reached only after launch returns. If the fetch or the launch throws, the catch
                // below dismisses the dialog instead.
                dialog.dismiss()
            }
        } catch (exception: Throwable) {
            showToastOnMainThread(exception.message)
            dialog.dismiss()
        }
    }

    /**
     * The category is titled Consent. The GDPR rows go in their own category, added later by
     * addGdprConsentPreferences.
     */
    private fun addCcpaConsentPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Consent"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        category.addPreference(ListPreference(context).apply {
            key = "pref_key_override_enable_ccpa_consent"
            title = "Override enable CCPA consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable CCPA consent"
            // Entries show each OverrideOption's displayName, while the stored value is that
            // option's ordinal as a string. Reordering the enum therefore changes what stored
            // values mean.
            entries = CcpaConsent.OverrideOption.values().map { it.displayName }.toTypedArray()
            entryValues = CcpaConsent.OverrideOption.values().map { it.ordinal.toString() }.toTypedArray()
            // The default is NO_OVERRIDE's ordinal, so with nothing stored the summary provider
            // shows that option.
            setDefaultValue(CcpaConsent.OverrideOption.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        })

        category.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_use_consent_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Clear all consent data"
            // Clears the stored CCPA consent data through CcpaConsent.clearCcpaPrefs, then always
            // offers to close the app.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clicked ->
                CcpaConsent.clearCcpaPrefs(context)
                AppRestarter.showCloseAppDialog(context, "Consent data cleared")
                true
            }
            isIconSpaceReserved = false
        })
    }

    private fun addFeedsPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Feeds"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        category.addPreference(
            Preference(context).apply {
                title = "Force section template (temporarily)"
                // Shows the forced template's name, or "(Not forced)" when forcedTemplate is null.
                summary = SectionLayoutEngine.forcedTemplate?.name ?: "(Not forced)"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The picker callback writes the selected template string into this row's
                    // summary as given.
                    SectionLayoutEngine.showTemplatePicker(context) { selectedTemplate ->
                        summary = selectedTemplate
                    }
                    true
                }
                isIconSpaceReserved = false
            }
        )
    }

    private fun addGdprConsentPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "GDPR Consent"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        category.addPreference(ListPreference(context).apply {
            // Its own key, separate from the CCPA override, with the same ordinal-as-string scheme
            // for the stored value.
            key = "pref_key_override_enable_gdpr_consent"
            title = "Override enable GDPR consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable GDPR consent"
            entries = GdprConsentManager.OverrideOption.values().map { it.displayName }.toTypedArray()
            entryValues = GdprConsentManager.OverrideOption.values().map { it.ordinal.toString() }.toTypedArray()
            setDefaultValue(GdprConsentManager.OverrideOption.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        })

        category.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_use_gdpr_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Clear all GDPR consent data"
            // Clears GDPR prefs through GdprConsentManager, then offers to close the app with the
            // same message text as the CCPA clear row.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clicked ->
                GdprConsentManager.clearGdprPrefs(context)
                AppRestarter.showCloseAppDialog(context, "Consent data cleared")
                true
            }
            isIconSpaceReserved = false
        })
    }

    private fun addGeneralPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(category)

        category.addPreference(ListPreference(context).apply {
            key = "pref_app_mode_override"
            title = "Application Mode Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Application Mode Override"
            // The display titles are also the stored values, so the stored string is one of these
            // three labels, with "(Auto-detect)" as the default.
            val entryTitles = arrayOf<CharSequence>("(Auto-detect)", "Phone", "Tablet")
            entries = entryTitles
            entryValues = entryTitles
            setDefaultValue(entryTitles[0])
            // The change listener runs before the framework saves newValue; returning true lets
            // the save go ahead. So the stored value read here is still the old one. Re-selecting
            // the current mode shows no close dialog, while picking Phone after "(Auto-detect)"
            // does.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val currentValue = AppPreferences.sharedPreferences.getString("pref_app_mode_override", null)
                if (newValue != currentValue) {
                    AppRestarter.showCloseAppDialog(context, "Application Mode Changed")
                }
                true
            }
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Test crash"
            summary = "Throws an exception, crashing the app"
            // Throws inside the click listener on the main thread. Nothing catches the exception,
            // so the app crashes, as the summary says.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { clicked ->
                throw RuntimeException("Test crash")
            }
            isIconSpaceReserved = false
        })

        category.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_should_show_location_dialog"
            title = "Show local topics dialog"
            summary = "on cold app launch"
            // Unlike the mode list, this listener compares no values and offers to close the app
            // on every toggle.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                AppRestarter.showCloseAppDialog(context, "Should show local topics dialog changed")
                true
            }
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Dialog Viewer"
            // Names the fragment class by string and sets no click listener, so opening it is left
            // to the preference framework's fragment navigation.
            fragment = DialogTestSettingsFragment::class.java.name
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Jira Selected Section attachment viewer"
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                val lastUsedJiraNumber = AppPreferences.sharedPreferences.getString("pref_default_jira_number", "")
                val alertView: View = View.inflate(context, R.layout.dialog_jira_number, null)
                val jiraNumberInputEditText = alertView.findViewById<EditText>(R.id.jira_number_input).apply {
                    // Number-only keyboard. The text is trimmed before it is passed on.
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setText(lastUsedJiraNumber)
                }
                // Both open buttons pass the trimmed text to tryOpenDebugSection and differ only
                // in isInHomeCarousel. Cancel just closes the dialog.
                MaterialAlertDialogBuilder(context)
                    .setUppercaseTitle("Enter Jira number")
                    .setView(alertView)
                    .setPositiveButton("Open") { dialogInterface, _ ->
                        tryOpenDebugSection(jiraNumberInputEditText.text.toString().trim(), isInHomeCarousel = false)
                    }
                    .setNeutralButton("Open in HomeCarousel") { dialogInterface, _ ->
                        tryOpenDebugSection(jiraNumberInputEditText.text.toString().trim(), isInHomeCarousel = true)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create().apply {
                        // The soft input mode is set on the created dialog's window before show,
                        // so the keyboard opens with the dialog. Focus is requested after show.
                        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                        show()
                        jiraNumberInputEditText.requestFocus()
                    }
                true
            }
        })
    }

    companion object {
        /**
         * Returns the override when one is set. Otherwise it returns the system locale followed by
         * "(following system locale)".
         */
        private fun getLocaleOverrideLabel(): String =
            LocaleManager.run {
                val localeOverride = getLocaleOverride()
                localeOverride ?: "${systemLocale} (following system locale)"
            }

        /**
         * Lives in the companion, so it can be called without an instance of the fragment. Its
         * false default matches the switch's default, so it reads false until the switch has been
         * turned on.
         */
        fun isForceEnableServerTracing() =
            AppPreferences.sharedPreferences.getBoolean("force_enable_server_tracing", false)
    }
}
