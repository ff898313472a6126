package app.feed

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * Per-section state keyed by Section, plus the nav-from key and a flag set once the
 * preselected item was opened.
 */
interface SectionHolder {
    val sections: MutableMap<Section, String>

    val sectionFlags: MutableMap<Section, Boolean>

    val sectionViews: MutableMap<Section, SectionViewUsageTracker>

    /** Id of the first visible item per section, so a reload goes back to it. */
    val savedPositions: MutableMap<Section, String?>

    var navFrom: String

    var preselectedItemOpened: Boolean
}
