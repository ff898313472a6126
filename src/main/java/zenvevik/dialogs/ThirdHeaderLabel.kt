/*
 * Lazy-list item body that upper-cases the thirdHeaderLabel string and hands it to
 * dialog.showSectionHeader, bracketed by trace markers while a trace is running.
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

internal class ThirdHeaderLabel(
    private val dialog: ZenveVikMagazinePickerDialog
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The body is skipped only when changed masked with 0x51 equals 16 and the composer is
        // skipping; changed 48 masks to 16 and may skip, changed 1 masks to 1 and runs.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1071196432, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:334)")
        }
        // Upper-casing with Locale.ROOT gives the same header letters in every language setting.
        composer.call { dialog.showSectionHeader(stringResource(Strings.thirdHeaderLabel).uppercase(Locale.ROOT)) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
