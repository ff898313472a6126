/*
 * Opens the same customize sheet as the board options and differs only in the method value passed
 * in: personalize instead of overflow_menu.
 */
package flipboard.gui.board

import flipboard.activities.BaseActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The layout settings of a section's feed: the board customize sheet, opened from the feed's header. */
object LayoutSettingsActions {
    fun showLayoutSettings(activity: BaseActivity, section: Section, navFrom: String) {
        BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.personalize, navFrom)
    }
}
