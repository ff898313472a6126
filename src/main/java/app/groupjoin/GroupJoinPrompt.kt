/*
 * Drives joining a group section from two entry points: a join prompt dialog and a bottom sheet
 * that hosts GroupJoinView. Choosing join on the prompt opens the sheet. Each prompt display and
 * each button tap is logged as a usage event with the section id and the navigation origin. When
 * the sheet's completion block runs, the section is marked as a member and a SectionSaved event is
 * posted, which JoinButtonController listens for to refresh its button.
 */
package app.groupjoin

import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.util.DimensionUtils
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.service.UserRequest as UserStateRequest
import flipboard.toolbox.usage.UsageEvent
import app.R.string as StringRes
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks

object GroupJoinPrompt {
    fun showJoinDialog(activity: FlipboardActivity, section: Section, navFrom: String) {
        AlertDialogFragment()
            .apply {
                setMessage(activity.getString(StringRes.community_group_join_prompt_message, section.displayTitle))
                setNegativeButton(StringRes.maybe_later)
                setPositiveButton(StringRes.community_group_join)
                setCallbacks(object : DialogCallbacks() {
                    // Runs on the positive button, "join": opens the join sheet and logs "tap_join".
                    override fun onPositiveClick(dialog: DialogFragment) {
                        // The sheet gets "join_group_prompt" as its origin, not the navFrom passed
                        // to showJoinDialog, so join events started from the prompt are attributed
                        // to it.
                        showJoinSheet(this@apply.context as FlipboardActivity, section, "join_group_prompt")

                        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                            set(UsageEvent.CommonEventData.method, "tap_join")
                            set(UsageEvent.CommonEventData.type, "join_group_prompt")
                            set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            set(UsageEvent.CommonEventData.nav_from, navFrom)
                        }.submit()
                    }

                    // Runs on the negative button, "maybe later": logs "tap_maybe_later" only.
                    override fun onNegativeClick(dialog: DialogFragment) {
                        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                            set(UsageEvent.CommonEventData.method, "tap_maybe_later")
                            set(UsageEvent.CommonEventData.type, "join_group_prompt")
                            set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            set(UsageEvent.CommonEventData.nav_from, navFrom)
                        }.submit()
                    }
                })
            }
            .also { it.show(activity, "join_group_prompt") }

        // The display event is submitted right after show is requested, whether or not the user
        // then taps either button.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "join_group_prompt")
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    fun showJoinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = BottomSheetDialog(activity)
        // In the completion block the sheet is dismissed first, and isMember is set before
        // SectionSaved is posted, so listeners that read section.meta.isMember on that event see
        // the new value; the user request posted last carries the current user.
        val groupJoinView = GroupJoinView(activity, section, navFrom) {
            sheet.dismiss()
            section.meta.isMember = true
            Section.sectionEventsBus.post(Section.SectionEvent.SectionSaved(section))
            UserManager.bus.post(UserStateRequest(FlipboardManager.instance.currentUser))
        }
        sheet.setContentView(groupJoinView.contentView)
        // The collapsed sheet's peek height comes from DimensionUtils rather than the sheet's
        // default.
        sheet.behavior.peekHeight = DimensionUtils.bottomSheetPeekHeight()
        sheet.show()
    }
}
