/*
 * Builds and submits usage events for board creation and for the personalize sheet. Each event is
 * created, filled with its fields and submitted in one call, so nothing is held between calls.
 */
package flipboard.gui.board

import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import tracking.UsageTracker

/** Usage events of the boards the customize sheet makes. */
internal object BoardUsageHelper {
    /** A board was made: its [type], the [success] flag (1 or 0), where from, its id and its subsection count. */
    fun logBoardCreated(type: String, success: Int, navFrom: String?, board: TocSection) {
        // number_items counts only the board's subsections, so a board made of three topics logs
        // 3.
        UsageEvent.create(EventAction.create, EventCategory.section).apply {
            set(CommonEventData.type, type)
            set(CommonEventData.success, success)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.section_id, board.remoteid)
            set(CommonEventData.number_items, board.subsections.size)
        }.submit()
    }
}

/** Usage events of the personalize (customize) sheet. */
internal object PersonalizeUsage {
    /** The sheet was shown for [section]; its subsections' remote ids, joined by commas, go in target_id. */
    fun logSheetShown(section: Section, navFrom: String, subsections: List<flipboard.model.TopicInfo>) {
        // A subsection without a remote id adds an empty entry: ids a, null and c give "a,,c",
        // which keeps the positions lined up with the list.
        UsageTracker.createSectionEvent(EventCategory.personalize_for_you, EventAction.display, section).apply {
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.target_id, subsections.joinToString(",") { it.remoteid.orEmpty() })
        }.submit()
    }
}
