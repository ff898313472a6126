/*
 * Builds the main settings screen in code instead of from XML. onCreatePreferences points the
 * preference manager at the "flipboard_settings" file, then adds seven sections in a fixed order.
 * Each section helper picks its rows based on login state, device type, build type, consent rules
 * or location availability. Most rows either open another settings fragment by class name, launch
 * an activity through an Intent, or call a private tap handler that returns true to mark the click
 * handled. Summaries that mirror stored values are refreshed by a listener registered in onCreate
 * and removed in onDestroy. The muted-authors and content-guide summaries are refreshed by their
 * own callbacks instead.
 */
package app.settings2

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.bridge.CcpaConsent
import app.bridge.GdprConsentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import util.ActivityNavigator
import app.feed.DayNightManager
import app.feed.LocationHelper
import app.feed.AdLauncher as Navigator
import app.feed.setTitleRes
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.preference.CheckBoxPreferenceWithContextualHelp
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PreferenceWithContextualHelp
import flipboard.service.AppPreferences
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.toolbox.usage.UsageEvent
import app.onboarding.LoginResult
import app.R.string as StringRes
import rx.ResultSubscriber
import rx.ResultValue
import app.util.observeOnMainThread

class SettingsFragment2 : PreferenceFragmentCompat() {
    /**
     * The listener is kept in a field so the same instance is passed to both register and
     * unregister. This also holds a strong reference to it, since SharedPreferences does not keep
     * a strong reference to its listeners.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { preferences, str -> onPreferenceChanged(preferences, str) }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The name must be set before rows are created and bound. Rows that persist by key, such
        // as "fullscreen", then read and write this file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context: Context = requireContext()
        val prefs = preferenceManager.createPreferenceScreen(context)
        // The call order fixes the on-screen order of the sections: account, notifications,
        // display, social, reading, about, then tools.
        addAccountSection(context, prefs)
        addNotificationSection(context, prefs)
        addDisplaySection(context, prefs)
        addSocialSection(context, prefs)
        addReadingSection(context, prefs)
        addAboutSection(context, prefs)
        addToolsSection(context, prefs)
        preferenceScreen = prefs
    }

    /** Display Section */
    private fun addDisplaySection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_display_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val accessor = FlipboardManager.accessor
        // The display mode row is added only when neither isBoxer nor isTablet is true. Otherwise
        // onPreferenceChanged's lookup of "pref_key_display_mode" finds nothing and its update is
        // skipped.
        if (!accessor.instance.isBoxer && !accessor.instance.isTablet) {
            category.addPreference(
                Preference(context).apply {
                    key = "pref_key_display_mode"
                    // Not persistent: the key exists only so findPreference can find this row, and
                    // the summary is read from ViewModeSettingsFragment.
                    isPersistent = false
                    setTitle(StringRes.settings_display_mode)
                    setSummary(ViewModeSettingsFragment.getCurrentMode())
                    fragment = ViewModeSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                },
            )
        }
        category.addPreference(
            Preference(context).apply {
                key = "pref_key_display_theme"
                isPersistent = false
                setTitle(StringRes.settings_theme)
                // Shows the current DayNightManager mode. It is refreshed when
                // "pref_key_day_night_mode" changes.
                setSummary(DayNightManager.getMode().displayNameResId)
                fragment = PolicyModeSettingsFragment::class.java.name
                isIconSpaceReserved = false
            },
        )

        category.addPreference(
            CheckBoxPreferenceWithContextualHelp(context, "549").apply {
                key = "fullscreen"
                setTitle(StringRes.settings_fullscreen)
                setDefaultValue(false)
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                    fullscreenPreferenceTapped(preference)
                }
                isIconSpaceReserved = false
            },
        )
    }

    /** Tools Section */
    private val isEngrFaasApp: Boolean
        get() = FlipboardManager.instance.isInternalBuild

    private fun addToolsSection(context: Context, screen: PreferenceScreen) {
        // Because of this early return, no tools row, Ads included, appears unless isInternalBuild
        // is true.
        if (!isEngrFaasApp) {
            return
        }
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_internal_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        if (isEngrFaasApp) {
            category.addPreference(Preference(context).apply {
                title = "Tools"
                fragment = InternalToolsFragment::class.java.name
                isIconSpaceReserved = false
            })
            category.addPreference(Preference(context).apply {
                title = "Edu & Hints"
                fragment = DebugResetFragment::class.java.name
                isIconSpaceReserved = false
            })
        }

        category.addPreference(
            Preference(context).apply {
                title = "Ads"
                fragment = AdSettingsFragment::class.java.name
                isIconSpaceReserved = false
            },
        )

        if (isEngrFaasApp) {
            category.addPreference(
                Preference(context).apply {
                    title = "Labs"
                    fragment = FeatureFlagsFragment::class.java.name
                    isIconSpaceReserved = false
                },
            )

            category.addPreference(
                Preference(context).apply {
                    title = "Experiments"
                    fragment = SearchMoreTopicsOverrideFragment::class.java.name
                    isIconSpaceReserved = false
                },
            )

            category.addPreference(
                Preference(context).apply {
                    title = "Debug Logs"
                    fragment = LogToggleFragment::class.java.name
                    isIconSpaceReserved = false
                },
            )
        }
    }

    /** Notification Section */
    private fun addNotificationSection(context: Context, screen: PreferenceScreen) {
        // This category has no title. It only groups the notification, widget and consent rows.
        val category = FLPreferenceCategory(context)
        category.setEmptyTitleMargins(true)
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        // The notifications row needs both the grouped push settings in the config and the current
        // user's push settings. If either is null, the row is left out.
        if (FlipboardSettings.config.pushNotificationSettingsGrouped != null &&
            FlipboardManager.instance.currentUser.pushNotificationSettings != null
        ) {
            category.addPreference(
                PreferenceWithContextualHelp(
                    context,
                    "537",
                ).apply {
                    setTitle(StringRes.settings_notifications)
                    fragment = PushNotificationsFragment::class.java.name
                    isIconSpaceReserved = false
                },
            )
        }

        category.addPreference(
            Preference(context).apply {
                setTitle(StringRes.settings_widget)
                fragment = WidgetSettingsFragment::class.java.name
                isIconSpaceReserved = false
            },
        )

        // CCPA is checked first, so the GDPR row appears only when CCPA does not apply. At most
        // one consent row is ever shown. The CCPA row's click goes through notificationsTapped.
        if (CcpaConsent.ccpaApplies) {
            category.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.settings_ccpa)
                    onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                        notificationsTapped(preference)
                    }
                    isIconSpaceReserved = false
                },
            )
        } else if (GdprConsentManager.isGdprApplicable()) {
            category.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.settings_gdpr)
                    onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                        newsletterTapped(preference)
                    }
                    isIconSpaceReserved = false
                },
            )
        }
    }

    /** About Section */
    private fun addAboutSection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_about_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        category.addPreference(
            Preference(context).apply {
                setTitle(StringRes.settings_feedback)
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    feedbackTapped(preference)
                }
                isIconSpaceReserved = false
            },
        )
        category.addPreference(
            Preference(context).apply {
                setTitle(StringRes.settings_about)
                // Joins the version label, versionName and buildNumber. For example, versionName
                // "1.0" and buildNumber 42 give "<label> 1.0, 42".
                summary = "${getString(StringRes.settings_version)} ${FlipboardManager.instance.versionName}, ${FlipboardManager.instance.buildNumber}"
                intent = Intent(context, AboutActivity::class.java)
                isIconSpaceReserved = false
            },
        )
        category.addPreference(
            Preference(context).apply {
                setTitle(StringRes.privacy_policy)
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Opens the config's privacy policy URL titled with the row's own string and
                    // tagged "settings"; the listener then returns true.
                    Navigator.openUrl(
                        context,
                        getString(StringRes.privacy_policy),
                        FlipboardSettings.config.privacyPolicyURLString,
                        "settings",
                    )
                    true
                }
                isIconSpaceReserved = false
            },
        )
    }

    /** Login/SignUp Section */
    private fun addAccountSection(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.setEmptyTitleMargins(true)
        category.isIconSpaceReserved = false
        screen.addPreference(category)
        // The sign-in, sign-up and reset rows are for a user who is not logged in, the account
        // rows for one who is. The first branch is skipped when isBoxer is true, leaving the
        // category empty.
        if (!FlipboardManager.instance.currentUser.isLoggedIn) {
            if (!FlipboardManager.instance.isBoxer) {
                // The sign-in and sign-up rows both go through startLogin and differ only in the
                // flag passed.
                category.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.settings_sign_in)
                        setSummary(StringRes.settings_sign_in_summary)
                        onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                            signInTapped(preference)
                        }
                        isIconSpaceReserved = false
                    },
                )
                category.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.settings_sign_up)
                        setSummary(StringRes.settings_sign_up_summary)
                        onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                            signUpTapped(preference)
                        }
                        isIconSpaceReserved = false
                    },
                )
                category.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.settings_reset_data)
                        // The context given to the section is captured here and later used to
                        // build the confirmation dialog.
                        onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                            resetDataTapped(context, preference)
                        }
                        isIconSpaceReserved = false
                    },
                )
            }
        } else {
            category.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.settings_account)
                    // This opens SettingsFragment, a separate class, not this one.
                    fragment = SettingsFragment::class.java.name
                    isIconSpaceReserved = false
                },
            )
            category.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.settings_update_account)
                    intent = Intent(context, UpdateAccountActivity::class.java)
                    isIconSpaceReserved = false
                },
            )
        }
    }

    /** Reading Preference Section */
    private fun addReadingSection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_reading_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        category.addPreference(
            Preference(context).apply {
                // This key is the one onPreferenceChanged looks up when "mobile_data" changes.
                key = "pref_key_reduce_data_usage"
                isPersistent = false
                setTitle(StringRes.settings_reduce_data_usage)
                setSummary(DataUsageFragment.summary)
                fragment = DataUsageFragment::class.java.name
                isIconSpaceReserved = false
            },
        )

        category.addPreference(
            PreferenceWithContextualHelp(context, "550").apply {
                // This key is the one onPreferenceChanged refreshes when "cache_size" or
                // "cache_location" changes.
                key = "pref_key_content_cache"
                isPersistent = false
                setTitle(StringRes.settings_content_cache)
                summary = CacheSettingsFragment.getSummary()
                fragment = CacheSettingsFragment::class.java.name
                isIconSpaceReserved = false
            },
        )
    }

    /** Social Preference Section */
    private fun addSocialSection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_social_title)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        category.addPreference(
            Preference(context).apply {
                setTitle(StringRes.settings_muted_authors)
                // Computed once when the row is built. It changes later only through onMuteResult,
                // after MuteActivity returns.
                summary = mutedAuthorsSummary
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    muteTapped(context, this, preference)
                }
                isIconSpaceReserved = false
            },
        )

        category.addPreference(
            Preference(context).apply {
                setTitle(StringRes.settings_blocked_users)
                intent = Intent(context, ManageBlockedUsersActivity::class.java)
                isIconSpaceReserved = false
            },
        )

        // Shown only when the host is a FlipboardActivity and a location is available, which
        // personalizationTapped relies on when it casts activity.
        if (activity is FlipboardActivity && LocationHelper.isLocationAvailable()) {
            category.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.settings_personalization)
                    onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference ->
                        personalizationTapped(preference)
                    }
                    isIconSpaceReserved = false
                },
            )
        }
        // The summary starts unset and is filled in each time fetchContentGuide emits. The emitted
        // value is ignored, and the name is re-read from ContentGuideManager.
        val contentGuidePreference = PreferenceWithContextualHelp(context, "394").apply {
            setTitle(StringRes.settings_content_guide)
            fragment = EditionPreferenceFragment::class.java.name
        }
        observeOnMainThread(ContentGuideManager.fetchContentGuide())
            .doOnNext { h: Any -> updateEditionSummary(contentGuidePreference, h) }
            .subscribe(ResultSubscriber())
        contentGuidePreference.isIconSpaceReserved = false
        category.addPreference(contentGuidePreference)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same listener is registered on both stores, so a watched key changing in either one
        // refreshes its row. onDestroy removes both, so the listener runs only between these two
        // calls.
        AppPreferences.sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        AppPreferences.userSharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        AppPreferences.sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        AppPreferences.userSharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    private fun startLogin(signUp: Boolean) {
        // A safe cast: if the host is not a FlipboardActivity, nothing happens.
        val activity: FlipboardActivity? = (activity as? FlipboardActivity)
        activity?.let {
            // !signUp is passed as a flag, so sign-in passes true and sign-up passes false.
            // LaunchActivity is restarted only when the result reports a completed sign-up or
            // login and the fragment still has a context.
            AccountLoginActivity.startLogin(
                activity,
                "settings",
                null,
                !signUp,
                false,
                false,
                false,
                false,
                1337,
            ) { result: LoginResult ->
                context?.let {
                    if (result.isSignUpOrLoginCompleted) {
                        val intent =
                            LaunchActivity.createIntent(it, "settings")
                        intent.flags = 268468224
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /** content guide */
    private val contentGuideName: String
        get() = ContentGuideManager.getCurrentEdition()?.displayName
            ?: getString(StringRes.settings_content_guide_none)

    private fun updateEditionSummary(preference: PreferenceWithContextualHelp, h: Any) {
        // h is not used; the name always comes from contentGuideName.
        preference.summary = contentGuideName
    }

    /** Fullscreen */
    private fun fullscreenPreferenceTapped(@Suppress("unused") preference: Preference): Boolean {
        (activity as? FlipboardActivity)?.applyFullscreen()
        return true
    }

    /** notification and newsletter */
    private fun notificationsTapped(@Suppress("unused") preference: Preference?): Boolean {
        (activity as? FlipboardActivity)?.let {
            // Does nothing if the host is not a FlipboardActivity; the click is still reported as
            // handled.
            CcpaConsent.tryShowConsentPrivacyManager(it)
        }
        return true
    }

    private fun newsletterTapped(preference: Preference?): Boolean {
        (activity as? FlipboardActivity)?.let {
            // Shows the GDPR consent UI through the host FlipboardActivity, and is skipped for any
            // other host.
            GdprConsentManager.show(it)
        }
        return true
    }

    private fun onPreferenceChanged(
        @Suppress("unused") sharedPreferences: SharedPreferences?,
        s: String?,
    ) {
        // Maps a changed stored key to the row whose summary mirrors it. For example, a write to
        // "cache_size" re-reads CacheSettingsFragment.getSummary() into the
        // "pref_key_content_cache" row. A row that was never added is returned as null and
        // skipped. A null key, and any key not listed, falls to the empty else branch.
        when (s) {
            "cache_size",
            "cache_location",
            -> {
                findPreference<Preference?>("pref_key_content_cache")?.let {
                    it.summary = CacheSettingsFragment.getSummary()
                }
            }

            "mobile_data" -> {
                findPreference<Preference?>("pref_key_reduce_data_usage")?.let {
                    it.setSummary(DataUsageFragment.summary)
                }
            }

            "pref_key_ngl_toggle" -> {
                findPreference<Preference?>("pref_key_display_mode")?.let {
                    it.setSummary(ViewModeSettingsFragment.getCurrentMode())
                }
            }

            "pref_key_day_night_mode" -> {
                findPreference<Preference?>("pref_key_display_theme")?.let {
                    it.setSummary(DayNightManager.getMode().displayNameResId)
                }
            }

            else -> {}
        }
    }

    /** Feedback */
    private fun feedbackTapped(@Suppress("unused") preference: Preference): Boolean {
        // Returns true even when the fragment has no activity and nothing opens.
        activity?.let {
            ActivityNavigator.openFeedback(it)
        }
        return true
    }

    private fun signInTapped(@Suppress("unused") preference: Preference?): Boolean {
        startLogin(false)
        return true
    }

    private fun signUpTapped(@Suppress("unused") preference: Preference?): Boolean {
        startLogin(true)
        return true
    }

    private fun resetDataTapped(context: Context, preference: Preference): Boolean {
        // The enter event is submitted as soon as the dialog is requested, before the user chooses
        // anything.
        val enterEvent = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.alert,
        )
        enterEvent.set(
            UsageEvent.CommonEventData.type,
            UsageEvent.EventDataType.reset_data_and_settings,
        )
        enterEvent.submit(true)
        // Set only by the confirm button and read when the dialog is dismissed. The button's
        // handler runs before the dismiss, so the exit event sees the final value.
        var positiveButtonTapped = false
        val builder = AlertDialogBuilder(context)
        builder.setTitleRes(StringRes.reset_data_title)
        builder.setMessage(StringRes.reset_data_message)
        builder.setPositiveButton(
            StringRes.reset_data_confirm,
        ) { _: DialogInterface?, _: Int ->
            positiveButtonTapped = true
            // Logs out through FlipboardManager, passing the host activity, which may be null.
            FlipboardManager.instance.logout(activity)
        }
        builder.setNegativeButton(StringRes.cancel, null)
        // The dialog is dismissed on every path out, whether confirm, cancel or back. Cancel gives
        // success 0, and confirm gives success 1.
        builder.setOnDismissListener { _ ->
            val exitEvent = UsageEvent.create(
                UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.alert,
            )
            exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
            exitEvent.set(UsageEvent.CommonEventData.success, if (positiveButtonTapped) 1 else 0)
            exitEvent.submit(true)
        }
        builder.show()
        return true
    }

    /** mute */
    private val mutedAuthorsSummary: String
        get() {
            val muteCount =
                FlipboardManager.instance.currentUser.mutedAuthorIds.size
            // The count picks the string. For example, 0 gives the "none" text, 1 the singular
            // format with 1, and 3 the plural format with 3.
            return when (muteCount) {
                0 -> getString(StringRes.settings_muted_authors_none)
                1 -> getString(StringRes.settings_muted_authors_singular_format, 1)
                else -> getString(StringRes.settings_muted_authors_plural_format, muteCount)
            }
        }

    private fun onMuteResult(preference: Preference) {
        preference.summary = mutedAuthorsSummary
    }

    private fun muteTapped(context: Context, mutePreference: Preference, preference: Preference): Boolean {
        (activity as? FlipboardActivity)?.let {
            // The result callback ignores the request code, result code and data. The summary is
            // recomputed however MuteActivity finishes.
            it.startActivityForResultWithListener(
                Intent(context, MuteActivity::class.java),
                1338,
            ) { _: Int, _: Int, _: Intent? ->
                onMuteResult(mutePreference)
            }
        }
        return true
    }

    private fun personalizationTapped(preference: Preference?): Boolean {
        // Unlike the other handlers this returns false, so the click is reported as unhandled. The
        // row sets no fragment or intent.
        LocationHelper.showLocationPrompt(activity as FlipboardActivity, "settings")
        return false
    }

    companion object
}
