/*
 * Holds per-screen state for the section activity: navFrom, the one-time preselected flag and
 * several maps keyed by Section. It also shows an invite dialog built from cached Branch
 * properties. showBranchDialog lists the topic, the inviting user, or both, for whichever section
 * is not yet followed, with every entry checked at first, and logs an enter event. Dismissing the
 * dialog runs applyBranchFollows, which adds the chosen sections and logs an exit event with the
 * success flag and the number of follows.
 */
package flipboard.activities

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.feed.Logger
import app.feed.SectionHolder
import app.feed.setUppercaseTitle
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SectionFeedViewModel
    (
    private val branchRepository: BranchRepository,
    private val flipboardManager: FlipboardManager
) :
    StateViewModel(), SectionHolder {
    override var preselectedItemOpened: Boolean = false
    // LinkedHashMap keeps entries in insertion order.
    public override val sectionViews: MutableMap<Section, SectionViewUsageTracker> = LinkedHashMap()
    override var navFrom: String = "unknown"
    public override val sectionFlags: MutableMap<Section, Boolean> = LinkedHashMap()
    public override val sections: MutableMap<Section, String> = LinkedHashMap()
    override val savedPositions: MutableMap<Section, String?> = LinkedHashMap()

    fun showBranchDialog(context: Context) {
        // No dialog appears when there are no cached properties.
        val branchProperties: BranchProperties = branchRepository.getCachedProperties(context) ?: return

        val topicTitle: String = "#" + branchProperties.sectionTitle
        val userName: String = branchProperties.userName
        // Keys are the labels shown in the dialog and values are their checked states. The key
        // order sets the row order.
        val sectionToFollowMap: MutableMap<String, Boolean> = LinkedHashMap()
        val targetSection: Section =
            flipboardManager.currentUser.findSection(branchProperties.remoteId)
        val fromSection: Section =
            flipboardManager.currentUser.findSection(branchProperties.userFromSectionId)
        val title: String

        // If neither section is followed, both rows appear and the plural title uses the user's
        // first word, so "Ann Lee" gives "Ann". If only the topic is unfollowed, only the topic
        // row appears. If only the user is unfollowed, only the user row appears. If both are
        // followed, the method returns.
        if (!targetSection.isFollowed) {
            sectionToFollowMap[topicTitle] = true
            if (!fromSection.isFollowed) {
                sectionToFollowMap[userName] = true
                val format: String = context.getString(R.string.invite_dialog_title_multiple)
                title = format.format(topicTitle, userName.split(" ").first())
            } else {
                val format: String = context.getString(R.string.invite_dialog_title_singular)
                title = format.format(topicTitle)
            }
        } else {
            if (fromSection.isFollowed) {
                Logger.main.debug("Tried to show a branch dialog when the user already followed both sections")
                return
            }
            sectionToFollowMap[userName] = true
            val format: String = context.getString(R.string.invite_dialog_title_singular)
            title = format.format(userName)
        }

        val keysArray: Array<String> = sectionToFollowMap.keys.toTypedArray()
        // The lambdas capture these locals. The dismiss listener runs on every dismissal,
        // including cancel, so positiveButtonClicked tells a follow apart from a cancel.
        var positiveButtonClicked = false
        var followTopic = false
        var followUser = false

        setUppercaseTitle(MaterialAlertDialogBuilder(context), title)
            .setMultiChoiceItems(
                keysArray,
                sectionToFollowMap.values.toBooleanArray()
            ) { dialog, which, isChecked ->
                sectionToFollowMap[keysArray[which]] = isChecked
                // The OK button is enabled only while at least one row is checked, so a follow
                // always includes something.
                val alertDialog: AlertDialog? = dialog as? AlertDialog
                val okButton = alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)
                // Following needs at least one checked entry
                if (okButton != null) okButton.setEnabled(sectionToFollowMap.any { it.value })
            }
            .setPositiveButton(R.string.follow_button) { _, _ ->
                followTopic = sectionToFollowMap[topicTitle] ?: false
                followUser = sectionToFollowMap[userName] ?: false
                positiveButtonClicked = true
            }
            .setOnDismissListener {
                applyBranchFollows(branchProperties, positiveButtonClicked, followTopic, followUser)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()

        // The enter event is submitted right after the dialog is shown, not when it closes.
        val event: UsageEvent = UsageEvent
            .create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        event.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        event.submit()
    }

    private fun applyBranchFollows(
        branchProperties: BranchProperties,
        success: Boolean,
        followSection: Boolean,
        followUser: Boolean
    ) {
        val event: UsageEvent = UsageEvent
            .create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        event.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        // success is 1 only when Follow was pressed; cancel or any other dismissal gives 0.
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        if (success) {
            // The topic sets the count to 1 and the user adds 1, so following both gives 2 and
            // following only the user gives 1.
            var sectionsFollowed = 0
            if (followSection && success) {
                val targetSection: Section =
                    flipboardManager.currentUser.findSection(branchProperties.remoteId)
                // The inviter's id is recorded on the target's TOC section before it is added.
                targetSection.tocSection
                    .fromUserId = branchProperties.userFromId
                flipboardManager.currentUser
                    .addSection(targetSection, true, true, "branch_deep_link", null, null)
                sectionsFollowed = 1
            }
            if (followUser) {
                val fromSection: Section = flipboardManager.currentUser
                    .getSectionById(branchProperties.userFromSectionId)
                // The user's section is marked as coming from an invite before it is added.
                fromSection.tocSection.fromInvite = true
                flipboardManager.currentUser
                    .addSection(fromSection, true, true, "branch_deep_link", null, null)
                sectionsFollowed++
            }
            // num_items is set only on success, so a cancelled dialog logs no count.
            event.set(UsageEvent.CommonEventData.num_items, sectionsFollowed)
        }
        event.submit()
    }
}
