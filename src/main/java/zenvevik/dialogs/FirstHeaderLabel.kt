/*
 * Lazy-list item body that upper-cases the firstHeaderLabel string and hands it to
 * dialog.showSectionHeader, with optional trace markers around that work.
 */
package zenvevik.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import java.util.Locale
import app.R.string as Strings

internal class FirstHeaderLabel(
    private val dialog: ZenveVikMagazinePickerDialog
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The body is skipped only when changed masked with 0x51 equals 16 and the composer is
        // skipping; changed 16 gives 16 and may skip, while changed 17 gives 17 and runs the body.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-802031054, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:290)")
        }
        // Locale.ROOT keeps the upper-casing the same whatever the device language.
        composer.call { dialog.showSectionHeader(stringResource(Strings.firstHeaderLabel).uppercase(Locale.ROOT)) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
