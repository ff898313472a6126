/*
 * Fills a row with a processing item in its loading form, using the loadingTitle and
 * loadingMessage string resources and passing onClick on.
 */
package zenvevik.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import app.R.string as StringIds

internal class SectionRowLambda(
    private val onClick: () -> Unit
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p1: RowScope, p2: Composer, p3: Int
    ) {
        drawRow(p1, p2, p3)
    }

    fun drawRow(
        p1: RowScope,
        p2: Composer,
        p3: Int
    ) {
        p2.call {
            // stringResource is composable, so both strings are resolved here each time the row is
            // drawn.
            showProcessingItemLoading(
                title = stringResource(id = StringIds.loadingTitle),
                message = stringResource(id = StringIds.loadingMessage), onClick = onClick
            )
        }
    }
}
