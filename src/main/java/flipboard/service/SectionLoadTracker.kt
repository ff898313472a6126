/*
 * Submits a section viewed usage event with the section id, content type and load time.
 */
package flipboard.service

import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/** Reports how long a section's feed took to load (the section's LoadTiming event). */
object SectionLoadTracker {
    fun trackLoad(contentType: String?, remoteId: String, timing: Long, inHomeCarousel: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
            .set(CommonEventData.section_id, remoteId)
            .set(CommonEventData.type, contentType)
            .set(CommonEventData.time_spent, timing)
            .set(CommonEventData.nav_from, if (inHomeCarousel) "home_carousel" else "section")
            .submit()
    }
}
