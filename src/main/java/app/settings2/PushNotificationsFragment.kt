/*
 * Shows push notification switches in content and social categories, built from the grouped
 * settings in the config. When the magazine subscriptions feature flag is on, it also adds a link
 * to per-magazine notifications. Switch taps update a map of subscription states taken from the
 * current user and set a changed flag; onDestroy writes the map back only when that flag is set.
 * The subscribed magazine list loads in a coroutine once the fragment is started. It is trimmed
 * when the magazine subscription screen reports back through a fragment result, and each time the
 * link's summary and target are refreshed.
 */
package app.settings2

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

import app.feed.ShareHelper
import app.magazine.MagazineRepository
import com.flipboard.data.models.Magazine
import dagger.hilt.android.AndroidEntryPoint
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.toolbox.usage.UsageEvent
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.R.string as StringRes

@AndroidEntryPoint
class PushNotificationsFragment : LoginUi() {
    /**
     * Set by any switch tap; it gates the save in onDestroy, so an untouched screen writes nothing
     * back.
     */
    private var changed = false
    /**
     * Read once when the fragment object is created. Switch taps change this map in place, and
     * onDestroy hands it back to the user.
     */
    private val subscriptionStates = FlipboardManager.accessor.getInstance().currentUser.getPushNotificationSettings()

    @Inject
    lateinit var magazineRepository: MagazineRepository
    /**
     * Filled by fetchMagazineSubscriptions and trimmed by fragment results; updateMagazinePageLink
     * reads its size and contents.
     */
    private val subscribedMagazines = mutableListOf<Magazine>()

    private fun addMagazinePageLink(
        context: Context,
        category: PreferenceCategory
    ) {
        // With the feature flag off, no link is added, so updateMagazinePageLink later finds
        // nothing and does nothing.
        if (!FeatureFlagsFragment.isMagazineSubscriptionsEnabled()) return
        val magazinePreference = Preference(context).apply {
            setTitle(StringRes.magazine_notifications)
            setSummary(StringRes.magazine_notifications_summary)
            // Stays disabled until the magazine list has loaded and updateMagazinePageLink enables
            // it.
            setEnabled(false)
            setIconSpaceReserved(false)
            setKey("pref_key_magazine_page_link")
        }
        category.addPreference(magazinePreference)
    }

    private fun fetchMagazineSubscriptions() {
        if (!FeatureFlagsFragment.isMagazineSubscriptionsEnabled()) return

        lifecycleScope.launch {
            // Suspends until the lifecycle reaches STARTED, so the repository call does not run
            // while the fragment is only constructed.
            whenStarted {
                val magazines = magazineRepository.getSubscribedMagazines()
                // Clearing first means a null or empty result leaves the list empty rather than
                // keeping older entries.
                subscribedMagazines.clear()
                if (!magazines.isNullOrEmpty()) {
                    subscribedMagazines.addAll(magazines)
                }

                // Switches to the main dispatcher because updateMagazinePageLink changes
                // preferences shown on screen.
                withContext(Dispatchers.Main) {
                    updateMagazinePageLink()
                }
            }
        }
    }

    private fun listenMagazineSubscriptionFragmentResponse() {
        setFragmentResultListener(
            "response_key_subscribed_magazines"
        ) { key, bundle -> handleMagazineSubscriptionFragmentResponse(key, bundle) }
    }

    private fun handleMagazineSubscriptionFragmentResponse(key: String, bundle: Bundle?) {
        if (key == "response_key_subscribed_magazines") {
            // A missing bundle or array gives an empty array, so nothing is removed but the link
            // is still refreshed. For example, holding magazines a, b and c and receiving [b]
            // leaves a and c, and the summary then shows a count of 2.
            val updatedMagazines =
                bundle?.getStringArray("response_data_subscribed_magazines")
                    ?: emptyArray()
            // drop the magazines reported back in the response
            subscribedMagazines.removeIf { magazine ->
                isMagazineInArray(updatedMagazines, magazine)
            }
            updateMagazinePageLink()
        }
    }

    /**
     * Compares by magazine id only.
     */
    private fun isMagazineInArray(
        magArray: Array<String>,
        mag: Magazine
    ): Boolean = magArray.any { it == mag.id }

    private fun addSettingsCategory(
        screen: PreferenceScreen,
        titleRes: Int,
        settings: List<String>?
    ) {
        // A null or empty group adds no category at all, so no empty header appears.
        if (settings.isNullOrEmpty()) return

        val settingsCategory = PreferenceCategory(screen.context).apply {
            setTitle(titleRes)
            setIconSpaceReserved(false)
            screen.addPreference(this)
        }

        settings.forEach { setting ->
            val switchPreference = SwitchPreferenceCompat(screen.context).apply {
                setTitle(FlipboardManager.accessor.getInstance().getInternalString(setting))
                // A setting missing from the map, or a null map, starts switched off.
                setChecked(subscriptionStates?.get(setting) ?: false)
                setOnPreferenceClickListener {
                    // The switch has already toggled by the time this listener runs, so isChecked
                    // is the new state that gets stored and reported.
                    subscriptionStates?.put(setting, isChecked)
                    changed = true
                    // The event type is the title lowercased with spaces turned into underscores,
                    // so a title of Breaking News is sent as breaking_news.
                    UsageEvent.create(
                        if (isChecked)
                            UsageEvent.EventAction.subscribe
                        else
                            UsageEvent.EventAction.unsubscribe,
                        UsageEvent.EventCategory.push_message
                    ).set(
                        UsageEvent.CommonEventData.type,
                        "$title".lowercase().replace(" ", "_")
                    ).submit()

                    true
                }
                setIconSpaceReserved(false)
            }
            settingsCategory.addPreference(switchPreference)
        }

        // The magazine link is only added under the content category.
        if (titleRes == StringRes.push_notifications_content) {
            addMagazinePageLink(screen.context, settingsCategory)
        }
    }

    private fun updateMagazinePageLink() {
        // Null when the link was never added, for example with the feature flag off or an empty
        // content group; nothing changes in that case.
        val magazinePreference = preferenceScreen.findPreference<Preference>("pref_key_magazine_page_link")
        magazinePreference?.apply {
            setEnabled(true)
            if (subscribedMagazines.isNotEmpty()) {
                // With magazines present, a tap opens MagazineSubscriptionFragment, which receives
                // the list as a serializable array in the preference extras.
                setFragment(MagazineSubscriptionFragment::class.java.name)
                extras.putSerializable(
                    "extra_data_subscribed_magazines",
                    subscribedMagazines.toTypedArray()
                )
                setSummary(getString(StringRes.magazine_notifications_count, subscribedMagazines.size))
            } else {
                // With no magazines, the summary shows a count of zero, and a tap shows a snackbar
                // instead of opening a screen.
                setSummary(getString(StringRes.magazine_notifications_count, 0))
                setOnPreferenceClickListener {
                    showNotSubscribedSnackbar(it)
                }
            }
        }
    }

    private fun showNotSubscribedSnackbar(preference: Preference): Boolean {
        ShareHelper.showSnackbarText(
            view,
            getString(StringRes.no_magazine_subscriptions),
            3000
        )
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // When the config has no grouped settings, the screen is set with no categories.
        val pushSettings = FlipboardSettings.config.pushNotificationSettingsGrouped
        pushSettings?.apply {
            addSettingsCategory(
                screen,
                StringRes.push_notifications_content,
                getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            )

            addSettingsCategory(
                screen,
                StringRes.push_notifications_social,
                getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            )
        }

        setPreferenceScreen(screen)
    }

    /**
     * Runs at construction, before onCreate; the launched work still waits for the STARTED state
     * before querying the repository.
     */
    init {
        fetchMagazineSubscriptions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general
        ).set(
            UsageEvent.CommonEventData.type,
            UsageEvent.EventDataType.notification_settings
        ).submit()

        // Registered in onCreate so that results sent by the magazine subscription screen reach
        // this fragment when it comes back.
        listenMagazineSubscriptionFragmentResponse()
    }

    override fun onDestroy() {
        if (changed) {
            // Saved here rather than on each tap, so all changes made on this screen go back in
            // one call.
            FlipboardManager.accessor.getInstance().currentUser.setPushNotificationSettings(subscriptionStates)
        }
        super.onDestroy()
    }
}
