/*
 * Card body that shows exactly one magazine by handing it to dialog.showMagazineItem;
 * MagazineRowItem builds it for a single-magazine card.
 */
package zenvevik.dialogs

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Magazine

internal class MagazineRowContent(
    private val dialog: ZenveVikMagazinePickerDialog,
    private val magazine: Magazine
) : Function2<Composer, Int, Unit> {
    public override fun invoke(composer: Composer, changed: Int) {
        // Skips only when changed masked with 0xb equals 2 and the composer is skipping; changed 6
        // masks to 2 and may skip, changed 10 masks to 10 and runs.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1884647720, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:302)")
        }
        composer.call { dialog.showMagazineItem(magazine) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
