/*
 * Draws a lazy-list item that has the dialog lay out a row filled by SectionRowLambdaC, the failed
 * error card, and passes onClick through unchanged.
 */
package zenvevik.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

internal class SectionLambdaC(
    private val dialog: ZenveVikDialog, private val onClick: () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        drawSection(p1, p2, p3)
    }

    fun drawSection(
        p1: LazyItemScope,
        p2: Composer,
        p3: Int
    ) {
        p2.call { dialog.callItemRow(SectionRowLambdaC(onClick = onClick)) }
    }
}
