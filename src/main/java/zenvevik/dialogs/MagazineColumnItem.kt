/*
 * Lazy-list item that puts a whole group of magazines into one Card and delegates the Card's body
 * to MagazineColumnContent, so the magazines share a single rounded container. The same list and
 * dialog are forwarded unchanged to that content, and trace markers bracket the work while a trace
 * is running.
 */
package zenvevik.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.flipboard.data.models.Magazine
import app.R.color as Colors

internal class MagazineColumnItem(
    private val magazines: List<Magazine>,
    private val dialog: ZenveVikMagazinePickerDialog
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips only when changed masked with 0x51 equals 16 and the composer is skipping; changed
        // 16 and changed 18 both mask to 16, while changed 17 masks to 17 and runs the body.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(2078985850, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:311)")
        }
        // Card with rounded corners, no elevation and horizontal padding
        composer.call {
            Card(
                modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(horizontal = 12.dp),
                shape = RoundedCornerShape(12.dp),
                backgroundColor = colorResource(Colors.cardBackground),
                elevation = 0.dp,
                content = MagazineColumnContent(magazines, dialog).asComposable()
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
