/*
 * Holds a row's title, optional description, icon and click callback.
 */
package flipboard.gui.section

class ActionRowItem(
    val title: String,
    val description: String?,
    val iconResId: Int,
    val onClickAction: () -> Unit)
    : SectionRowBase(1)
