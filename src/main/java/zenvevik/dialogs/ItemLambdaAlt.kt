/*
 * Draws a lazy-list item that asks the dialog to lay out a row whose content is an
 * ItemRowLambdaAlt for the same UiState and click handler.
 */
package zenvevik.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import app.state.UiState

internal class ItemLambdaAlt(
    private val dialog: ZenveVikDialog,
    private val item: UiState,
    private val onClick: () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Composer,
        p3: Int
    ) {
        drawItem(p1, p2, p3)
    }

    fun drawItem(
        p1: LazyItemScope,
        p2: Composer,
        p3: Int
    ) {
        // A new row lambda is built on each run, carrying item and onClick unchanged.
        p2.call {
            dialog.callItemRow(
                ItemRowLambdaAlt(
                    item = item,
                    onClick = onClick
                )
            )
        }

    }

}
