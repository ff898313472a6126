/*
 * Records viewed items into the history database, decides when to show the history education
 * tooltips, and runs the clear-history confirmation. The preference flag view_history_has_items is
 * set true after an insert and false after a clear. Tooltips are offered only while that flag is
 * true and the matching seen flags are false. Each tooltip goes through UserCommsManager unless
 * the config disables that API; in that case a local PopoverWindow is shown instead. The field
 * helpers supply the title and URL values that ViewHistoryEntity stores.
 */
package analytics

import android.content.Context
import android.content.DialogInterface
import android.view.View
import app.feed.UserCommsManager
import app.feed.getActivity
import flipboard.gui.PopoverWindow
import flipboard.gui.section.SectionLauncher
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.ItemType
import app.feed.item.ContentItem
import app.model.ContentItem2
import app.feed.item.LinkedItem
import app.feed.item.SectionFeedItem
import app.feed.item.PostItem as TitledItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.R.string as StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.util.getColor

/** Helpers to handle all the view history tooltip display logic and creation of render view history items*/
object ViewHistoryHelper {

    /**
     * Runs the caller's callback first, on the dialog's thread, so the UI empties before the IO
     * task deletes all tables and resets view_history_has_items.
     */
    private fun onClearConfirmed(onClearCallback: () -> Unit, historyDatabase: ViewHistoryDatabase, dialogInterface: DialogInterface, which: Int) {
        onClearCallback()
        FlipboardManager.instance.runOnIo {
            historyDatabase.clearAllTables()
            AppPreferences.sharedPreferences.edit().putBoolean("view_history_has_items", false).apply()
        }
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event[CommonEventData.type] = UsageEvent.EventDataType.clear_view_history_confirmed
        event[CommonEventData.nav_from] = "layout_nav_bar"
        event.submit()

    }

    /**
     * Takes a [FeedItem] and converts to [ViewHistoryEntity]
     * If that entity is supported, writes it to the view history database
     */
    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // GlobalScope ties the insert to no lifecycle. An unsupported item gives null, so it
        // writes no row and leaves the has-items flag alone.
        GlobalScope.launch {
            val insertItem = ViewHistoryEntity.fromFeedItem(item)
            insertItem?.let {
                ViewHistoryDatabase.instance.viewHistoryDao().insertEntry(it)
                AppPreferences.sharedPreferences.edit().putBoolean("view_history_has_items", true).apply()
            }
        }
    }

    /**
     * The home tooltip needs the general conditions and also an unset home seen flag.
     */
    private val shouldShowHomeEdu
        get() = shouldShowEdu && !AppPreferences.sharedPreferences.getBoolean("view_history_home_edu_seen", false)

    private val shouldShowEdu
        get(): Boolean {
            // Both must hold: the general tooltip has not been seen, and at least one history
            // insert has happened since the last clear.
            return !AppPreferences.sharedPreferences.getBoolean("view_history_edu_seen", false)
                    && AppPreferences.sharedPreferences.getBoolean("view_history_has_items", false)
        }

    private fun showTooltip(anchorView: View, titleRes: Int, type: ItemType) {
        // Captured by onDismiss. It stays null if the popover is dismissed before show returns,
        // and then no time_spent is sent.
        var tooltipShownAtTime: Long? = null
        val context = anchorView.context
        // Posting runs the popover setup later, on the anchor's UI queue, rather than inside this
        // call.
        anchorView.post {
            // Dismissal sets only the home seen flag, whichever tooltip was shown, and submits the
            // exit event with how long the popover was visible.
            val onDismiss: () -> Unit = {
                markHomeEduSeen()
                val usageExit = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                usageExit[CommonEventData.type] = UsageEvent.EventDataType.tooltip
                usageExit[CommonEventData.item_type] = type
                tooltipShownAtTime?.let {
                    usageExit[CommonEventData.time_spent] = System.currentTimeMillis() - it
                }
                usageExit.submit(false)
            }

            val popoverWindow = PopoverWindow(
                    context, anchorView,
                    PopoverWindow.Orientation.VERTICAL, true,
                    getColor(context, android.R.color.transparent),
                    titleRes, null,
                    true, onDismiss, null
            )
            popoverWindow.setOutsideTouchable(true)
            popoverWindow.setDismissOnTouch(true)
            popoverWindow.show()
            tooltipShownAtTime = System.currentTimeMillis()

            val usageEnter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
            usageEnter[CommonEventData.type] = UsageEvent.EventDataType.tooltip
            usageEnter[CommonEventData.item_type] = type
            usageEnter.submit(false)
        }
    }

    fun tryShowViewHistoryEduOnHome(anchorView: View): Boolean = showHomeEduTooltip(anchorView)

    fun showHomeEduTooltip(anchorView: View): Boolean {
        // Returns true whenever the conditions hold, before either path has shown anything, and
        // even if the comm fails later.
        if (shouldShowHomeEdu) {
            if (FlipboardSettings.config.disableUserCommsApi) {
                showTooltip(anchorView, StringRes.view_history_profile_edu, ItemType.history_profile_tab_tooltip)
            } else {
                UserCommsManager.showUserCommById(anchorView.getActivity(),
                        userCommId = "history_profile_tab_tooltip",
                        sectionActionButton = anchorView,
                        errorCallback = {
                            AppPreferences.sharedPreferences.edit().apply {
                                remove("view_history_edu_seen")
                                remove("view_history_home_edu_seen")
                            }.apply()
                        },
                        onDialogShown = {
                            markHomeEduSeen()
                        }
                )
            }
            return true
        }
        return false
    }

    fun showEduTooltip(anchorView: View) {
        if (shouldShowEdu) {
            if (FlipboardSettings.config.disableUserCommsApi) {
                showTooltip(anchorView, StringRes.view_history_edu, ItemType.history_tooltip)
                // The local path marks edu seen right away, but the comm path marks it only once the
                // comm is shown.
                markEduSeen()
            } else {
                UserCommsManager.showUserCommById(anchorView.getActivity(),
                        userCommId = "history_tooltip",
                        sectionActionButton = anchorView,
                        errorCallback = {
                            AppPreferences.sharedPreferences.edit().apply {
                                remove("view_history_edu_seen")
                                remove("view_history_home_edu_seen")
                            }.apply()
                        },
                        onDialogShown = {
                            markEduSeen()
                        }
                )
            }
        }
    }

    private fun markHomeEduSeen() {
        AppPreferences.sharedPreferences.edit().putBoolean("view_history_home_edu_seen", true).apply()
    }

    private fun markEduSeen() {
        AppPreferences.sharedPreferences.edit().putBoolean("view_history_edu_seen", true).apply()
    }

    fun showClearDialog(context: Context, historyDatabase: ViewHistoryDatabase, onClearCallback: () -> Unit) {
        // The tap event is sent as soon as the dialog opens. The confirmed event comes only from
        // the positive button, and cancel just closes the dialog.
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event[CommonEventData.type] = UsageEvent.EventDataType.clear_view_history
        event[CommonEventData.nav_from] = "layout_nav_bar"
        event.submit()
        MaterialAlertDialogBuilder(context)
                .setTitle(StringRes.view_history_clear_confirm_title)
                .setMessage(StringRes.view_history_clear_confirm_message)
                .setNegativeButton(StringRes.button_cancel, null)
                .setPositiveButton(StringRes.view_history_clear) { dialogInterface, which ->
                    onClearConfirmed(onClearCallback, historyDatabase, dialogInterface, which)
                }.show()
    }

    /**
     * LinkedItem prefers its author display name over sourceURL; other types return sourceURL,
     * which may be null.
     */
    fun getItemUrl(validItem: ContentItem<FeedItem>): String? {
        return when (validItem) {
            is LinkedItem -> validItem.authorDisplayName ?: validItem.sourceURL
            else -> validItem.sourceURL
        }
    }

    fun getItemTitle(validItem: ContentItem<FeedItem>): String? {
        // Returns null for any other type. fromFeedItem admits only these three types, so stored
        // titles always come from one of these branches.
        return when (validItem) {
            is TitledItem -> validItem.title
            is SectionFeedItem -> validItem.title
            is ContentItem2 -> validItem.title
            else -> null
        }
    }

    fun getViewHistorySection(context: Context): Section {
        val selectedSectionTitle = context.getString(StringRes.view_history_section_title)
        // The same synthetic id is first passed to SectionLauncher, with its result ignored, and
        // is then looked up among the current user's sections.
        SectionLauncher.fromSectionIdWithTitle("flipboard/synthetic/view_history", null, selectedSectionTitle, null, null)
        return FlipboardManager.instance.currentUser.findSection("flipboard/synthetic/view_history")
    }
}
