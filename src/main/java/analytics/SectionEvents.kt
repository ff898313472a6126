/*
 * Builds section usage events through UsageTracker: a tap event the caller submits itself, and an
 * ad placement event sent at once.
 */
package analytics

import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import tracking.UsageTracker

/** A tap on the section's [target] button (e.g. "flip_compose"); the caller submits it. */
fun createSectionTapEvent(section: Section, target: String): UsageEvent =
    UsageTracker.createSectionEvent(EventCategory.section, EventAction.tap_action, section)
        .set(CommonEventData.target_id, target)

/**
 * The user scrolled past [ad] in [section]: where it was placed among the content rows
 * ([placementIndex]), its own (zero-based) [position] and how far it drifted from the earliest
 * row it could show at ([drift]).
 */
fun submitAdPlacementEvent(section: Section, placementIndex: Int, position: Int, drift: Int, ad: Ad) {
    // The ad's position goes in the standard page_num field, while placement_index and drift go
    // under custom keys; submit sends the event, so each call reports once.
    UsageTracker.createSectionEvent(EventCategory.section, EventAction.display, section)
        .set(CommonEventData.ad_id, ad.ad_id)
        .set(CommonEventData.ad_type, ad.ad_type)
        .set(CommonEventData.page_num, position)
        .set("placement_index", placementIndex)
        .set("drift", drift)
        .submit()
}
