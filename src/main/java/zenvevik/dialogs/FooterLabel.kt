/*
 * Lazy-list item body that upper-cases the footerLabel string and passes it to
 * dialog.showSectionHeader, wrapped in trace markers while a trace is running.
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

internal class FooterLabel(
    private val dialog: ZenveVikMagazinePickerDialog
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The mask test passes only for results of 16: changed 18 masks to 16 and may skip when
        // the composer is skipping, while changed 81 masks to 81 and recomposes.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1205779121, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:365)")
        }
        // Upper-casing under Locale.ROOT avoids language-specific letter mappings in the header
        // text.
        composer.call { dialog.showSectionHeader(stringResource(Strings.footerLabel).uppercase(Locale.ROOT)) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
