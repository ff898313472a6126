package app.usage

import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

/** The usage events of the section cover. */
object UsageHelper {
    /** A tap on "create a flip" into the section [sectionId], from the screen [navFrom]. */
    @JvmStatic
    fun createFlipEvent(sectionId: String, navFrom: String): UsageEvent =
        UsageEvent.create(EventAction.tap_create, EventCategory.section)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.nav_from, navFrom)
}
