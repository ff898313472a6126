/*
 * Supplies composable lambdas for a dialog: a fixed-height spacer for a lazy list, an empty
 * content slot, and preview bodies. The previews render loading, error, article, website and
 * status views from fixed sample data. Each lambda is created once by composableLambdaInstance
 * under its own key and kept as an object field. Every body runs only when the change bits or the
 * composer require it, and it wraps its content in trace start and end calls while tracing is
 * active. Otherwise it skips to the end of its group. The previews get empty callbacks from the
 * private no-op objects at the end, one object per preview.
 */
package zenvevik.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.state.UiState
import app.R.string as StringIds

// Shared composable lambdas for the flip dialog: a list spacer and the preview contents.
internal object ZenveVikDialogLambdas {
    /**
     * Adds 12 dp of vertical space between lazy list items. The LazyItemScope argument is unused.
     */
    val itemSpacerLambda: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-491723678, false) { _: LazyItemScope, composer: Composer, changed: Int ->
            // Skip only when nothing changed and the composer allows skipping.
            if ((changed and 0x51) != 0x10 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -491723678,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-1.<anonymous> (ZenveVikDialog.kt:439)"
                    )
                }
                // The spacer takes no inputs, so every run emits the same 12 dp gap.
                composer.call { Spacer(modifier = Modifier.height(12.dp)) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // skipToGroupEnd leaves the spacer emitted on the last run in place.
                composer.skipToGroupEnd()
            }
        // Wrapped, not cast: a composable lambda is every FunctionN at once, and Kotlin's cast to Function3 checks the
        // first arity it finds (2) and refuses it.
        }.let { lambda -> { scope: LazyItemScope, composer: Composer, changed: Int -> lambda(scope, composer, changed); Unit } }

    /**
     * Emits nothing. The body only opens and closes a trace event, so a slot filled with it stays
     * empty while it still keeps the skip check.
     */
    val emptyContentLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1167019663, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1167019663,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-2.<anonymous> (ZenveVikDialog.kt:964)"
                    )
                }
                // traceEventEnd is guarded by the same check as traceEventStart, so a run with
                // tracing off neither opens nor closes an event.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Loading preview with the share title and share loading text. pairPreviewLambda below calls
     * the same ProcessingItemLoading with warning texts instead.
     */
    val dualTextPreviewLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1151055322, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1151055322,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-3.<anonymous> (ZenveVikDialog.kt:976)"
                    )
                }
                // Both strings are resolved inside composer.call before ProcessingItemLoading is
                // invoked. The composer is passed straight through along with a fixed changed
                // value.
                ProcessingItemLoading(
                    title = composer.call { stringResource(StringIds.APP_SHARE_TITLE) },
                    body = composer.call { stringResource(StringIds.APP_SHARE_LOADING) },
                    onDismiss = NoOpActionLambda,
                    composer = composer,
                    changed = 384
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Error preview with the error title and message. buttonPreviewLambda renders the same strings
     * and differs only in the no-op callback object it passes.
     */
    val actionPreviewLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-327482146, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -327482146,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-4.<anonymous> (ZenveVikDialog.kt:991)"
                    )
                }
                // stringResource reads the strings at composition time, so the preview text
                // follows the current resources configuration.
                ProcessingItemError(
                    title = composer.call { stringResource(StringIds.APP_ERROR_TITLE) },
                    body = composer.call { stringResource(StringIds.APP_ERROR_MESSAGE) },
                    onDismiss = NoOpTapLambda,
                    composer = composer,
                    changed = 384
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Warning preview for a missing selection, shown through the loading component rather than the
     * error one.
     */
    val pairPreviewLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1559254471, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1559254471,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-5.<anonymous> (ZenveVikDialog.kt:1006)"
                    )
                }
                // Uses the same loading component and fixed changed value as
                // dualTextPreviewLambda, with the warning title and the missing-selection message.
                ProcessingItemLoading(
                    title = composer.call { stringResource(StringIds.TITLE_WARNING) },
                    body = composer.call { stringResource(StringIds.APP_SHARE_MISSING_SELECTION) },
                    onDismiss = NoOpSelectLambda,
                    composer = composer,
                    changed = 384
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Second error preview, identical in text to actionPreviewLambda. Its callback is
     * NoOpDismissLambda.
     */
    val buttonPreviewLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(156743851, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        156743851,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-6.<anonymous> (ZenveVikDialog.kt:1021)"
                    )
                }
                ProcessingItemError(
                    title = composer.call { stringResource(StringIds.APP_ERROR_TITLE) },
                    body = composer.call { stringResource(StringIds.APP_ERROR_MESSAGE) },
                    onDismiss = NoOpDismissLambda,
                    composer = composer,
                    changed = 384
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Existing-article preview built from a fixed ArticlePreview. Its only filled fields are the
     * title, flip name and attribution strings, with 0L as its last value.
     */
    val articlePreviewLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1111355105, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1111355105,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-7.<anonymous> (ZenveVikDialog.kt:1036)"
                    )
                }
                ExistingArticle(
                    article = UiState.ArticlePreview("", "", "Article Title", "Flip Name", "Item Attribution", "", "", "", 0L),
                    onDismiss = NoOpOpenLambda,
                    composer = composer,
                    changed = 48
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Selected-website preview built from a fixed FlipArticle carrying title, description, author
     * and publisher name, with 0L as its last value.
     */
    val publisherPreviewLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(334704812, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        334704812,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-8.<anonymous> (ZenveVikDialog.kt:1059)"
                    )
                }
                // The website and status previews pass a changed value of 48, where the processing
                // previews pass 384. Neither value is derived here.
                SelectedWebsite(
                    website = UiState.FlipArticle("", "Title", "Description", "Author", "", "Publisher Name", "", 0L),
                    onDismiss = NoOpShareLambda,
                    composer = composer,
                    changed = 48
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Status preview with the boolean third argument of StatusPreview set to false.
     * captionCardPreviewLambda shows the same sample with it set to true, so the pair covers both
     * values of that flag.
     */
    val cardCaptionPreviewLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-895640637, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -895640637,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-9.<anonymous> (ZenveVikDialog.kt:1081)"
                    )
                }
                ExistingStatus(
                    status = UiState.StatusPreview("", "Caption", false, "Flip Name", "Author Name", "", "", "", 0L),
                    onDismiss = NoOpSaveLambda,
                    composer = composer,
                    changed = 48
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    /**
     * Same sample status as cardCaptionPreviewLambda with the boolean flag true, using
     * NoOpCaptionLambda as its callback.
     */
    val captionCardPreviewLambda: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-441192594, false) { composer: Composer, changed: Int ->
            if ((changed and 0xB) != 0x2 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -441192594,
                        changed,
                        -1,
                        "com.flipboard.flip_compose.dialogs.ComposableSingletons${'$'}ZenveVikDialogKt.lambda-10.<anonymous> (ZenveVikDialog.kt:1104)"
                    )
                }
                ExistingStatus(
                    status = UiState.StatusPreview("", "Caption", true, "Flip Name", "Author Name", "", "", "", 0L),
                    onDismiss = NoOpCaptionLambda,
                    composer = composer,
                    changed = 48
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    // Empty callbacks handed to the previews above.
    private object NoOpActionLambda : Function0<Unit> {
        // An empty body: invoking this callback changes no state.
        override fun invoke() {
        }
    }

    /**
     * Each no-op is its own object, so every preview holds a distinct callback instance even
     * though all of them do nothing.
     */
    private object NoOpTapLambda : Function0<Unit> {
        override fun invoke() {
        }
    }

    /**
     * Passed as onDismiss by pairPreviewLambda only.
     */
    private object NoOpSelectLambda : Function0<Unit> {
        override fun invoke() {
        }
    }

    /**
     * Passed as onDismiss by buttonPreviewLambda only.
     */
    private object NoOpDismissLambda : Function0<Unit> {
        override fun invoke() {
        }
    }

    /**
     * Passed as onDismiss by articlePreviewLambda only.
     */
    private object NoOpOpenLambda : Function0<Unit> {
        override fun invoke() {
        }
    }

    /**
     * Passed as onDismiss by publisherPreviewLambda only.
     */
    private object NoOpShareLambda : Function0<Unit> {
        override fun invoke() {
        }
    }

    /**
     * Passed as onDismiss by cardCaptionPreviewLambda only.
     */
    private object NoOpSaveLambda : Function0<Unit> {
        override fun invoke() {
        }
    }

    /**
     * Passed as onDismiss by captionCardPreviewLambda only.
     */
    private object NoOpCaptionLambda : Function0<Unit> {
        override fun invoke() {
        }
    }
}
