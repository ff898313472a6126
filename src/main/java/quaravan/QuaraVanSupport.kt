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

/** Whether the screen has landscape proportions now (wider than tall). */
internal fun flipboard.service.FlipboardManager.isLandscapeToPortraitRatio(): Boolean =
    app.util.DimensionUtils.screenWidth() > app.util.DimensionUtils.screenHeight()

/** A section made of a fixed set of items (one item and its pages), which has no feed to refresh. */
internal fun Section.isSingleColumn(): Boolean = isSingleItem()
