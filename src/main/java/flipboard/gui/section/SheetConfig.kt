/*
 * Sheet settings with an item variant and a section variant. Both carry a title string resource,
 * defaulting to default_sheet_title, and a temporary-background flag, defaulting to true.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section
import app.R.string as StringRes

sealed class SheetConfig(
    val sheetTitleResId: Int,
    val useTemporaryBackground: Boolean
) {
    class ItemSheetConfig @JvmOverloads constructor(
        val item: FeedItem,
        sheetTitleResId: Int = StringRes.default_sheet_title,
        useTemporaryBackground: Boolean = true
    ) : SheetConfig(sheetTitleResId, useTemporaryBackground)

    class SectionSheetConfig(
        val section: Section,
        sheetTitleResId: Int = StringRes.default_sheet_title,
        useTemporaryBackground: Boolean = true
    ) : SheetConfig(sheetTitleResId, useTemporaryBackground)
}
