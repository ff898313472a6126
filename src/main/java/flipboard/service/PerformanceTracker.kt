/*
 * Submits one section display usage event per load, carrying the source, section id, elapsed time
 * and a flag for the home carousel.
 */
package flipboard.service

import flipboard.toolbox.usage.UsageEvent

/** Reports how long loads took, as usage events. */
object PerformanceTracker {

    /** A section's items took [timeMillis] to load (the section's fetch timing). */
    fun trackSectionLoad(sourceType: String?, sectionId: String, timeMillis: Long, inHomeCarousel: Boolean) {
        // The type is fixed to "section_load", which separates these events from other section
        // display events. time_spent carries timeMillis unchanged.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, "section_load")
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.source, sourceType)
            .set(UsageEvent.CommonEventData.time_spent, timeMillis)
            .set("in_home_carousel", inHomeCarousel)
            .submit()
    }
}
