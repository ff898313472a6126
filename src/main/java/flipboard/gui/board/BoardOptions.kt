package flipboard.gui.board

import flipboard.activities.BaseActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** A board's options: its customize sheet, opened from the section's options button. */
fun showBoardOptions(activity: BaseActivity, section: Section, navFrom: String) =
    BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
