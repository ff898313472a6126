/*
 * Exposes one top-level Logger, obtained from Logger.getOrCreate under a fixed name.
 */
package flipboard.gui.section

import app.feed.Logger

val sectionViewFragmentKey: Logger = Logger.getOrCreate("section_view_fragment")
