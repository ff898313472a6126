/*
 * Pairs each full-page cover package with its index, the metric key it reports and the usage
 * action logged on tap.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent.EventAction

internal enum class FullPageCoverPackage(val index: Int, val metricType: String, val usageType: EventAction) {
    MAGAZINES(0, "magazineCount", EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", EventAction.tap_storyboards);
}
