/*
 * Row action that ignores the tapped holder and calls the wrapped two-flag callback with false,
 * true.
 */
package flipboard.gui.section

import app.feed.ActionListItemHolder

internal class FalseTruePairAction(
    private val action: (Boolean, Boolean) -> Unit
) : (ActionListItemHolder) -> Unit {
    override fun invoke(view: ActionListItemHolder) {
        action(false, true)
    }
}
