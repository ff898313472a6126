/*
 * Holds three composable lambdas for a magazine picker: a title text, an add icon and a full-width
 * row for creating a new magazine. Each is built once by composableLambdaInstance under its own
 * fixed key and kept in an object field, so every caller shares the same instance. Each body
 * follows one pattern. It runs unless the masked change bits mark it unchanged and the composer
 * can skip. While it runs, trace start and end calls bracket the content when tracing is on.
 * Otherwise it calls skipToGroupEnd. The item lambda also receives a LazyItemScope, which it
 * ignores.
 */
package zenvevik.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import app.R.color as ColorIds
import app.R.string as StringIds
import app.ui.typography.TypographyStyles

// Shared composable lambdas for the magazine picker dialog.
internal object MagazinePickerLambdas {
    /**
     * Title text with the magazine string at 14 sp size and 20 sp line height. With changed = 2
     * and a skipping composer, 2 and 0xB is 2, so the body is skipped. With changed = 3, 3 and 0xB
     * is 3, so the text is emitted again.
     */
    val magazineTitleLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1585215316, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    // The key given here matches the composableLambdaInstance key, so the trace
                    // event belongs to this lambda. The matching traceEventEnd below sits under
                    // the same tracing check.
                    traceEventStart(
                        1585215316,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikMagazinePickerDialogKt.lambda-1.<anonymous> (ZenveVikMagazinePickerDialog.kt:249)"
                    )
                }
                composer.call { Text(
                    text = stringResource(StringIds.APP_MAGAZINE),
                    style = TextStyle(
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping jumps past this group's recorded content and leaves what the last run
                // emitted as it is.
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Add icon tinted with the icon tint color. It reuses the magazine string as its content
     * description, so it announces the same text the title lambda shows.
     */
    val magazineIconLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1450632627, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1450632627,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikMagazinePickerDialogKt.lambda-2.<anonymous> (ZenveVikMagazinePickerDialog.kt:242)"
                    )
                }
                composer.call { Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = stringResource(StringIds.APP_MAGAZINE),
                    tint = colorResource(ColorIds.ICON_TINT)
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Row item for a lazy list. Its mask is 0x51 with target 0x10: changed = 0x10 on a skipping
     * composer skips, while changed = 0x11 gives 0x11 and runs the row again.
     */
    val magazineItemLambda: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-626303991, false) { _: LazyItemScope, composer: Composer, changed: Int ->
            if ((changed and 0x51) != 0x10 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -626303991,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikMagazinePickerDialogKt.lambda-3.<anonymous> (ZenveVikMagazinePickerDialog.kt:279)"
                    )
                }
                // The row fills the width and places its single text at the start and top, using
                // the row text color and the body medium style.
                composer.call { Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    content = {
                        Text(
                            text = stringResource(StringIds.CREATE_NEW_MAGAZINE_TITLE),
                            color = colorResource(ColorIds.ROW_TEXT),
                            style = TypographyStyles.BodyStyles.bodyMedium
                        )
                    }
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        // Wrapped, not cast: a composable lambda is every FunctionN at once, and Kotlin's cast to Function3 checks the
        // first arity it finds (2) and refuses it.
        }.let { lambda -> { scope: LazyItemScope, composer: Composer, changed: Int -> lambda(scope, composer, changed); Unit } }
}
