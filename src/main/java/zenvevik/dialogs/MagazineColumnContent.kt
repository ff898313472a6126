/*
 * Card body that stacks one dialog.showMagazineItem call per magazine, in list order, inside a
 * full-width Column whose height wraps its children. MagazineColumnItem builds it and passes it as
 * a Card's content.
 */
package zenvevik.dialogs

import androidx.compose.runtime.Composer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.flipboard.data.models.Magazine

internal class MagazineColumnContent(
    private val magazines: List<Magazine>,
    private val dialog: ZenveVikMagazinePickerDialog
) : Function2<Composer, Int, Unit> {
    public override fun invoke(composer: Composer, changed: Int) {
        // The two-argument form masks with 0xb: changed 2 gives 2 and may skip when the composer
        // is skipping, while changed 3 gives 3 and runs the body.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-2019230409, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:320)")
        }
        composer.call {
            Column(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
                // An empty list leaves the Column without children; a magazine listed twice is
                // shown twice.
                for (magazine in magazines) {
                    dialog.showMagazineItem(magazine)
                }
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
