/*
 * Fills a row by passing its item, cast to UiState.FlipArticle, and onClick to
 * showSelectedWebsite; any other UiState makes the cast throw ClassCastException.
 */
package zenvevik.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import app.state.UiState

internal class ItemRowLambda(
    private val item: UiState, private val onClick: () -> Unit
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p1: RowScope, p2: Composer, p3: Int
    ) {
        drawItemRow(p1, p2, p3)
    }

    fun drawItemRow(
        p1: RowScope,
        p2: Composer,
        p3: Int
    ) {
        p2.call { showSelectedWebsite(item as UiState.FlipArticle, onClick) }
    }

}
