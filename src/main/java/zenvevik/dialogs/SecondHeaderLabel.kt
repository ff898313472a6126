/*
 * Lazy-list item body that upper-cases the secondHeaderLabel string and passes it to
 * dialog.showSectionHeader, with trace markers around that call while a trace is running.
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

internal class SecondHeaderLabel(
    private val dialog: ZenveVikMagazinePickerDialog
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The mask test passes only for results of 16: changed 16 may skip when the composer is
        // skipping, while changed 65 masks to 65 and runs the body.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-936613743, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:308)")
        }
        // Locale.ROOT keeps the upper-cased header text independent of the device language.
        composer.call { dialog.showSectionHeader(stringResource(Strings.secondHeaderLabel).uppercase(Locale.ROOT)) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
