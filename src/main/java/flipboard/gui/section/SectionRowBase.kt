/*
 * A closed base for section list rows, each carrying its view type.
 */
package flipboard.gui.section

sealed class SectionRowBase(val viewType: Int)
