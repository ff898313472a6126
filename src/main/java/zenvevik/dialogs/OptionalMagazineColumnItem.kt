/*
 * Lazy-list item that wraps an optional new-magazine entry plus a list of magazines in one Card,
 * delegating the Card's body to OptionalMagazineColumnContent. The visibility flag, dialog and
 * list pass through unchanged, so whether the extra entry appears is decided by the caller that
 * builds this item.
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

internal class OptionalMagazineColumnItem(
    private val isVisible: Boolean,
    private val dialog: ZenveVikMagazinePickerDialog,
    private val magazines: List<Magazine>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips only when changed masked with 0x51 equals 16 and the composer is skipping; changed
        // 20 masks to 16 and may skip, changed 21 masks to 17 and runs.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1781531972, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:338)")
        }
        // Card with rounded corners, no elevation and horizontal padding
        composer.call {
            Card(
                modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(horizontal = 12.dp),
                shape = RoundedCornerShape(12.dp),
                backgroundColor = colorResource(Colors.cardBackground),
                elevation = 0.dp,
                content = OptionalMagazineColumnContent(isVisible, dialog, magazines).asComposable()
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
