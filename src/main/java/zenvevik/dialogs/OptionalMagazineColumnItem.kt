package zenvevik.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.flipboard.data.models.Magazine
import app.R.color as Colors
import u.e0_2
import u.p0_2

internal class OptionalMagazineColumnItem(
    private val isVisible: Boolean,
    private val dialog: ZenveVikMagazinePickerDialog,
    private val magazines: List<Magazine>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // Recomposition is skipped when nothing changed.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1781531972, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:338)")
        }
        // Card with rounded corners, no elevation and horizontal padding
        c0.h_2.a(
            e0_2.j(p0_2.z(p0_2.l(Modifier, 0.0f, 1, null), null, false, 3, null), f2.h_2.q(12.0f), 0.0f, 2, null),
            z.g_2.c(
                f2.h_2.q(12.0f)
            ),
            colorResource(Colors.cardBackground, composer, 0),
            0L,
            null,
            f2.h_2.q(0f),
            composableLambda(composer, 283251393, true, OptionalMagazineColumnContent(isVisible, dialog, magazines)),
            composer,
            1769478,
            24
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
