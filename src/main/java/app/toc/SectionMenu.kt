/*
 * Builds the popup menu for a single section and holds the tile placeholder colors.
 * showSectionMenu adds at most two entries: one that adds the section to home or removes it, and
 * one that deletes it. Each entry runs onSelect before its action. Both home actions go through
 * MagazineSectionActions.addSectionToHome, and the request and event type passed in decide the
 * direction.
 */
package app.toc

import androidx.fragment.app.DialogFragment
import flipboard.activities.BaseActivity
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.MagazineSectionActions
import flipboard.io.SectionPermissions
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.feed.isPremiumSection
import app.R.color as ColorRes
import app.R.string as StringRes
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks

object SectionMenu {
    /**
     * Placeholder colors that TocSectionView cycles through by position; with four colors,
     * position 5 uses index 1.
     */
    val tileColors = intArrayOf(
            ColorRes.tile_color_1,
            ColorRes.tile_color_2,
            ColorRes.tile_color_3,
            ColorRes.tile_color_4)

    fun showSectionMenu(presenter: PopupMenuWrapper, flipboardActivity: BaseActivity,
                        section: Section, navMethod: UsageEvent.MethodEventData,
                        navFrom: String, canRemove: Boolean = true,
                        editMode: Boolean = true, onSelect: () -> Unit = { }) {


        // A section already on home gets only a removal entry, and only in edit mode; a section
        // not on home gets an add entry unless it is premium.
        if (SectionPermissions.isSectionOnHome(section)) {
            // add remove from home to menu
            if (editMode) {
                presenter.addItem(flipboardActivity.getString(StringRes.remove_from_home)) {
                    onSelect()
                    // The removal runs only from the positive-button callback of this confirmation
                    // dialog.
                    val delete = AlertDialogFragment()
                    delete.setTitle(flipboardActivity.getString(StringRes.remove_from_home))
                    delete.setPositiveButton(StringRes.remove_confirm)
                    delete.setNegativeButton(StringRes.cancel)
                    delete.setCallbacks(object : DialogCallbacks() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            flipboardActivity.also {
                                // The remove request goes through the same call used for adding,
                                // and the event type marks it as a removal.
                                val remoteSectionRequest = SectionPermissions.removeSectionRequest(section, navFrom)
                                MagazineSectionActions.addSectionToHome(remoteSectionRequest, it, navFrom, section,
                                        UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                            }
                        }
                    })
                    delete.show(flipboardActivity, "remove_from_home")
                }
            }

        } else if (!isPremiumSection(section)) {
            presenter.addItemWithId(StringRes.add_to_home) {
                onSelect()
                val remoteSectionRequest = SectionPermissions.addSectionRequest(section, navFrom)
                MagazineSectionActions.addSectionToHome(remoteSectionRequest, flipboardActivity, navFrom, section,
                        UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
            }
        }

        // Deleting is offered for boards, or for magazines whose author id equals the current
        // user's uid, and only when the caller allows removal.
        if (canRemove) {
            if (section.isBoard || FlipboardManager.instance.currentUser.findMagazineByTarget(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.currentUser.uid) {
                presenter.addItem(flipboardActivity.getString(StringRes.delete_section)) {
                    onSelect()
                    // Boards and magazines each go through their own delete flow.
                    if (section.isBoard) {
                        BoardSectionActions.confirmDeleteBoard(section, flipboardActivity, section.boardRemoteId, navMethod, navFrom)
                    } else {
                        MagazineSectionActions.showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom)
                    }
                }
            }
        }
    }
}
