package flipboard.gui.section

import util.Logger

/**
 * Shared logger for the section view fragment.
 */
val sectionViewFragmentKey: Logger = Logger.getOrCreate("section_view_fragment")
