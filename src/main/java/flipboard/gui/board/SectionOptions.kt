/*
 * Adds entries to a popup menu for a section or a magazine. Each entry's handler calls onSelect
 * first, then opens a further menu or the customize sheet. Boards without a root get a delete
 * entry; other sections get customize, whose result sets the home-carousel state through
 * SectionActions. Magazines get a delete entry only when the current user is the magazine's
 * author.
 */
package flipboard.gui.board

import flipboard.activities.BaseActivity
import flipboard.gui.PopupMenuWrapper
import flipboard.io.SectionPermissions
import rx.ResultSubscriber
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.util.format
import app.R.string as StringRes

fun PopupMenuWrapper.showSectionOptions(flipboardActivity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    // Root-less boards get only a delete entry, titled by formatting the delete string with the
    // section title.
    if (section.isBoardWithoutRoot) {
        val delete = flipboardActivity.getString(StringRes.delete)
        addItem(format(delete, section.title)) {
            onSelect()
            BoardSectionActions.showSectionMenu(flipboardActivity, section, navMethod, navFrom)
        }

    } else {
        addResourceItem(StringRes.customize) {
            onSelect()
            // The sheet reports whether the section was added; setFavorite sends no request when
            // the home state already matches.
            BoardCustomizePresenter.show(flipboardActivity, section, navMethod, navFrom) { added: Boolean ->
                SectionActions.setFavorite(flipboardActivity, section, navFrom, added)
            }
        }
    }
}

fun PopupMenuWrapper.showMagazineOptions(flipboardActivity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    // Null when the user has no magazine for the section's target, which leaves the menu without
    // this entry.
    val magazine = FlipboardManager.instance.currentUser.getMagazine(section.meta.magazineTarget)
    // Only the magazine's author gets this option
    if (magazine != null && FlipboardManager.instance.currentUser.uid == magazine.author.userid) {
        addItem(format(flipboardActivity.getString(StringRes.delete), section.title)) {
            onSelect()
            MagazineSectionActions.showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}

/** A menu entry titled by a string resource. */
private fun PopupMenuWrapper.addResourceItem(titleRes: Int, clickHandler: () -> Unit) = addItemWithId(titleRes, true, clickHandler)

/** The home-carousel (favorite) state of a section, set from the customize sheet's result. */
private object SectionActions {
    /** Puts [section] on the home carousel when [favorite], else takes it off; nothing when it already is so. */
    fun setFavorite(activity: BaseActivity, section: Section, navFrom: String, favorite: Boolean) {
        if (SectionPermissions.isSectionOnHome(section) == favorite) return
        val request = if (favorite) SectionPermissions.addSectionToHome(section, navFrom) else SectionPermissions.removeFromHome(section, navFrom)
        // The subscriber is built with no callbacks, so nothing here reacts to the request's
        // result.
        request.subscribe(ResultSubscriber())
    }
}
