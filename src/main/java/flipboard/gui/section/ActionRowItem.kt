package flipboard.gui.section

/**
 * Row with a label, optional description, icon and action to run.
 */
class ActionRowItem(
    val actionName: String,
    val actionDescription: String?,
    val actionIconResId: Int,
    val doAction: () -> Unit)
    : SectionRowBase(1)
