package quaravan

import flipboard.model.SidebarGroup
import flipboard.service.Section

/** The sidebar groups the section's last feed fetch brought (tabs among them), or null before any. */
internal val Section.sidebarGroups2: List<SidebarGroup>? get() = cachedSidebarGroups()

/** Fetches the sections' feeds; [subject] gets the updated sections and completes when the fetch ends. */
internal fun flipboard.service.FeedUpdater.updateFeeds(
    sections: Collection<Section>,
    wasAutoRefresh: Boolean,
    isNgl: Boolean,
    limitOverride: Int,
    subject: io.reactivex.rxjava3.core.Observer<List<Section>>?,
    activity: flipboard.activities.FlipboardActivity?
): Boolean = updateSections(sections, wasAutoRefresh, isNgl, limitOverride,
    updateFeedObserver = subject, activityToBindTo = activity)
