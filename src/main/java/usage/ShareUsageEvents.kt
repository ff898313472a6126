package usage

import flipboard.toolbox.usage.UsageEvent
import tracking.UsageTracker

/** Usage of content shared into the app from another app (a flip of a URL). */
object ShareUsageEvents {
    /** The flip event for a share from [navFrom], into a section of [feedType] when one was given. */
    @JvmStatic
    fun create(feedType: String?, navFrom: String): UsageEvent = UsageTracker.createSectionEvent(feedType, navFrom)
}
