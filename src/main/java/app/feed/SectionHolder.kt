package app.feed

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * Per-section state keyed by Section, plus a holder key and an enabled flag.
 */
interface SectionHolder {
    fun getSections(): MutableMap<Section, String>

    fun getSectionFlags(): MutableMap<Section, Boolean>

    fun getSectionViews(): MutableMap<Section, SectionViewUsageTracker>

    fun getSectionKey(): String

    fun isEnabled(): Boolean

    fun setEnabled(enabled: Boolean)
}
