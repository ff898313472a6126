/*
 * Bundles what is needed to open a section: the activity, the target, the origin and the usage
 * flags.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * JvmOverloads lets Java callers omit the trailing defaults.
 */
class SectionNavigation @JvmOverloads constructor(
	val activity: FlipboardActivity,
	val section: Section?,
	val navFrom: String,
	val promoted: Boolean = false,
	val filter: UsageEvent.Filter? = null,
	val scrolling: Boolean = false
)
