/*
 * Runs first-launch onboarding. startFirstLaunch checks connectivity, shows a progress dialog,
 * marks the user as fresh, then on an IO thread loads the first-launch config and passes it to
 * activateFirstRun. activateFirstRun merges the chosen first-run sections with the config defaults
 * and adds to the current user only those without a config service. syncSections then saves every
 * user section and starts a feed update that reports to FirstRunObserver. skipRedirect and
 * firstLaunchFinished are object-wide state that the observer's UI-thread callback reads and
 * resets.
 */
package app.feed

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import android.content.Intent
import dialogs.AlertDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.AppPreferences
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.onboarding.FirstLaunchManager
import app.R.string as StringRes
import app.util.SyncListener as Observer

/**
 * Handles first-launch onboarding: populates initial sections and triggers sync.
 */
object FirstLaunchHelper {

    /**
     * Public flag read after the tiles page is launched: when true, the one-time activation
     * bookkeeping is skipped. It is always reset to false afterwards.
     */
    var skipRedirect = false
    /**
     * Makes the activation bookkeeping run at most once per first run. activateFirstRun clears it,
     * and the observer's launch callback sets it.
     */
    private var firstLaunchFinished = false

    private fun activateFirstRun(activity: FlipboardActivity, firstLaunch: ConfigFirstLaunch?, firstRunSections: Set<FirstRunSection>) {
        firstLaunchFinished = false
        val sections: MutableList<FirstRunSection> = ArrayList<FirstRunSection>(firstRunSections)
        // Phones use TopicPickerDefaultSections when the config has them. Tablets, or phones whose
        // config lacks that list, fall back to DefaultSections. A null config or a null
        // DefaultSections gives no defaults.
        val defaultSections = if (!FlipboardManager.instance.isTablet && firstLaunch?.TopicPickerDefaultSections != null) {
            firstLaunch.TopicPickerDefaultSections
        } else if (firstLaunch != null) {
            firstLaunch.DefaultSections ?: emptyList()
        } else {
            emptyList()
        }
        // Defaults that have a config service go in at index 2 onward, clamped to the list end.
        // For example, with one chosen section, the first such default lands at index 1 and the
        // next at index 2. All other defaults are appended.
        var i = 2
        for (section in defaultSections) {
            if (FlipboardManager.instance.hasConfigService(section.remoteid)) {
                sections.add(if (i > sections.size) sections.size else i, section)
                i++
            } else {
                sections.add(section)
            }
        }
        // Only sections without a config service continue, so the service-backed defaults inserted
        // above never reach the user.
        val runSections = sections.filter { section ->
            !FlipboardManager.instance.hasConfigService(section.remoteid)
        }

        val sectionsSubList = runSections.map { section ->
            Section(section, section.title)
        }

        for ((index, section) in sectionsSubList.withIndex()) {
            // The last-position flag is true only on the final addSection call, so the list's
            // final section is the only one marked that way.
            val isLastSection = index == sectionsSubList.size - 1
            FlipboardManager.instance.currentUser.addSection(section, true, isLastSection, "firstlaunch", null, null)
        }
        // This passes the user's whole section list, including sections that existed before this
        // run, not only the ones just added.
        syncSections(activity, FlipboardManager.instance.currentUser.sections)
    }

    private fun syncSections(activity: FlipboardActivity, sectionList: List<Section>) {
        for (section in sectionList) {
            // The refresh flag is set on every section before it is saved, so the saved copies
            // carry it.
            section.refreshRequested = true
        }
        sectionList.forEach { FlipboardManager.instance.currentUser.saveSection(it) }
        // Capacity 3 fits the cover section plus at most the first two sections. An empty or
        // one-element list yields fewer.
        val sectionsToUpdate = ArrayList<Section>(3)
        sectionsToUpdate.add(FlipboardManager.instance.currentUser.coverSection)
        sectionsToUpdate.addAll(sectionList.take(2.coerceAtLeast(0)))
        // The ids of every section are passed alongside the up-to-three sections that are updated
        // directly.
        val sectionIds = sectionList.map { section ->
            section.remoteId
        }
        FeedUpdater.updateSections(
            sectionsToUpdate,
            true,
            false,
            -1,
            sectionIds,
            emptyMap(),
            FirstRunObserver(activity),
        )
    }

    /**
     * Observer handling completion / failure of the initial content sync for first launch.
     */
    private class FirstRunObserver(private val activity: FlipboardActivity) : Observer<Section, Section.SectionMessage, Any> {
        /**
         * Keeps only the first reported exception; later ones are ignored.
         */
        private var exception: Exception? = null
        private var firstRunReady = false
        private var launchQueued = false
        // Sections whose load started; updateSections skips some, so the list size can't be used.
        private var pendingSections = 0

        /**
         * A true IN_PROGRESS argument means a section load started and is counted. A false one
         * means it ended, which drives either the launch or the failure alert.
         */
        override fun notify(observable: Section, msg: Section.SectionMessage, arg: Any?) {
            when (msg) {
                Section.SectionMessage.EXCEPTION -> {
                    if (exception == null) {
                        exception = arg as Exception
                    }
                }

                Section.SectionMessage.IN_PROGRESS -> {
                    if (arg as Boolean) {
                        pendingSections++
                        return
                    }
                    // Detaching on the first end report means each section contributes at most one
                    // decrement.
                    observable.removeObserver(this)
                    if (!firstRunReady) {
                        // Once a finished section has items, the flag stays true and later end
                        // reports are ignored.
                        firstRunReady = observable.hasItems()
                        pendingSections--
                        if (!launchQueued) {
                            if (firstRunReady) {
                                // Navigation and dialogs are posted to the UI thread, since these
                                // notifications need not arrive there.
                                FlipboardManager.instance.runOnUiThread {
                                    val flipboard = FlipboardManager.instance
                                    flipboard.markFirstLaunchDone()
                                    val intent = TabletTocActivity.createIntent(
                                        activity,
                                        TabletTocActivity.Action.OPEN_TILES_PAGE,
                                    )
                                    // NEW_TASK plus CLEAR_TASK drops the onboarding back stack, so
                                    // Back from the tiles page does not return here.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    activity.finish()
                                    activity.startActivity(intent)
                                    if (!skipRedirect && !firstLaunchFinished) {
                                        firstLaunchFinished = true
                                        SignInFlow.trackActivation("firstlaunch")
                                        flipboard.setTrendingEnabled(false)
                                        flipboard.getFirstRunSections().clear()
                                        AppPreferences.sharedPreferences.edit().remove("key_playstore_flipit_redirect").apply()
                                    }
                                    skipRedirect = false
                                }
                            } else if (pendingSections <= 0) {
                                FlipboardManager.instance.runOnUiThread {
                                    activity.dismissProgressDialog()
                                    val alert = AlertDialogBuilder(activity)
                                    alert.setTitleRes(StringRes.error_title)
                                    alert.setMessage(StringRes.first_launch_failed_message)
                                    alert.setPositiveButton(StringRes.ok_button, null)
                                    // The neutral button opens the help FAQ; the positive button
                                    // just dismisses.
                                    alert.setNeutralButton(StringRes.help_button) { _, _ ->
                                        HelpshiftManager.openFaq(activity)
                                    }
                                    activity.showAlertDialogSafely(alert)
                                }
                            }
                        }
                    }
                }

                else -> {}
            }
        }
    }

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
        val flipboard = FlipboardManager.instance
        // When offline, an error dialog is shown and the method returns before any progress
        // dialog, preference write or config load.
        if (!flipboard.networkManager.isConnected) {
            val offline = AlertDialogFragment()
            offline.setTitleRes(StringRes.error_title)
            offline.setMessage(flipboardActivity.getString(StringRes.no_network_message))
            offline.setPositiveButtonRes(StringRes.ok_button)
            offline.show(flipboardActivity.supportFragmentManager, "error")
            return
        }
        val builder = flipboardActivity.createProgressBuilder()
            .setMessageRes(StringRes.loading_message)
        builder.show()
        // fresh_user is written before the config load starts, so it is set even if the sync later
        // fails.
        AppPreferences.sharedPreferences.edit().putBoolean("fresh_user", true).apply()
        // The config load and section setup run on the IO thread, so activateFirstRun and
        // syncSections run off the UI thread too.
        flipboard.runOnIo {
            val config = FirstLaunchManager.loadFirstLaunchConfig()
            activateFirstRun(flipboardActivity, config, FlipboardManager.instance.getFirstRunSections())
        }
    }
}
