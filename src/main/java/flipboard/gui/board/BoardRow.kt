/*
 * Row kinds: a section row with a favorite flag, or a title row.
 */
package flipboard.gui.board

import flipboard.service.Section

internal sealed class BoardRow {
    class SectionRow(val section: Section, val isFavorite: Boolean) : BoardRow()
    class TitleRow(val titleRes: Int) : BoardRow()
}
