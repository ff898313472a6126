/*
 * Holds a time-spent value for one section, keyed by the section's id.
 */
package flipboard.gui.section

class SectionTimeSpent(val sectionId: String, val timeSpent: Long)
