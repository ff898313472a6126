/*
 * Two magazine actions from the overflow menu: opening the edit sheet and inviting contributors.
 * The editor needs the magazine's remote id and looks up the user's own section for it, building a
 * temporary section when the user has none. inviteContributors only hands off to
 * addSectionToAccount with no extra target, and ignores navMethod.
 */
package flipboard.gui.board

import android.content.Intent
import editmagazine.EditMagazineDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the edit sheet of the user's [magazine] (title, description, visibility); [onResult] gets
 * the sheet's result when given.
 */
fun openMagazineEditor(
    magazine: Magazine,
    activity: FlipboardActivity,
    onResult: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)?,
    navFrom: String
) {
    // A magazine without a remote id opens nothing.
    val remoteId = magazine.remoteid ?: return
    // The user's own section is preferred; otherwise a new Section is built from the id and feed
    // type just for the sheet.
    val section = FlipboardManager.instance.currentUser.getSectionById(remoteId) ?: Section(TocSection(remoteId, magazine.feedType))
    EditMagazineDialog.newInstance(section, magazine, UsageEvent.MethodEventData.overflow_menu, navFrom) { requestCode, resultCode, data ->
        onResult?.invoke(requestCode, resultCode, data)
    }.show(activity.supportFragmentManager, "edit_magazine")
}

/** Invites others to contribute to the magazine [section]: its invite link is shared (see addSectionToAccount). */
fun inviteContributors(
    activity: FlipboardActivity,
    section: Section,
    @Suppress("UNUSED_PARAMETER") navMethod: UsageEvent.MethodEventData,
    navFrom: String
) = MagazineSectionActions.addSectionToAccount(activity, section, null, navFrom)
