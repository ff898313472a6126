/*
 * Row action that ignores the tapped holder and calls the wrapped two-flag callback with true,
 * false.
 */
package flipboard.gui.section

import app.feed.ActionListItemHolder

internal class TrueFalsePairAction(
    private val action: (Boolean, Boolean) -> Unit
) : (ActionListItemHolder) -> Unit {
    override fun invoke(view: ActionListItemHolder) {
        action(true, false)
    }
}
