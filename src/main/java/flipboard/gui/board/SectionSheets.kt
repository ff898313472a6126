/*
 * Holds usage-event helpers for section and magazine edits, and opens the view-all-members bottom
 * sheet. showViewAllMembers shows the contributors sheet at a two-thirds peek height and changes
 * the rotation state until the sheet is dismissed. It also logs both a fast-switcher tap and a
 * click event.
 */
package flipboard.gui.board

import com.flipboard.bottomsheet.BottomSheetLayout
import app.groupjoin.GroupContributorsController
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import tracking.UsageTracker

private fun trackFastSwitcherTap(section: Section) {
    UsageTracker.createSectionEvent(EventCategory.section, EventAction.tap_fast_section_switcher, section)
    .submit()
}

internal fun trackEditMagazine(section: Section, navFrom: String, relatedTopics: List<TopicInfo>? = null) {
    UsageTracker.createSectionEvent(EventCategory.magazine, EventAction.tap_edit, section).apply {
        set(CommonEventData.nav_from, navFrom)
        // target_id is set only when a list is passed; an empty list gives an empty string, and a
        // topic without remoteid adds an empty entry.
        relatedTopics?.let {
            set(CommonEventData.target_id, it.joinToString(",") { it.remoteid.orEmpty() })
        }
    }.submit()
}

internal fun showViewAllMembers(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    flipboardActivity.bottomSheet.run {
        // The peek height is two thirds of the sheet layout's height at call time; for example, a
        // 1500-pixel layout peeks at 1000.
        setPeekSheetTranslation(height.toFloat() * 2 / 3)
        showWithSheetView(GroupContributorsController(flipboardActivity, section).contentView)
        // On dismissal, the orientation is restored, undoing the setRotationState call below.
        addOnSheetDismissedListener { dismissSheet(flipboardActivity, it) }
        flipboardActivity.setRotationState(false, false)

        trackFastSwitcherTap(section)
        UsageEvent.create(EventAction.click, EventCategory.general).apply {
            set(UsageEvent.CommonEventData.method, "view_all_members")
            set(UsageEvent.CommonEventData.type, section.feedType)
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }
}

private fun dismissSheet(activity: FlipboardActivity, sheet: BottomSheetLayout) {
    activity.restoreOrientation()
}

/** The edit event of a board's menu, with its subsections (remote ids joined by commas) as target_id. */
internal object SubsectionEvents {
    fun log(section: Section, navFrom: String, subsections: List<TopicInfo>) {
        UsageTracker.createSectionEvent(EventCategory.section, EventAction.tap_edit, section).apply {
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.target_id, subsections.joinToString(",") { it.remoteid.orEmpty() })
        }.submit()
    }
}
