package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class SectionNavigation @JvmOverloads constructor(
	val flipboardActivity: FlipboardActivity,
	val section: Section?,
	val navFrom: String,
	val isPromotedItem: Boolean = false,
	val filter: UsageEvent.Filter? = null,
	val isScrolling: Boolean = false
)
