package zenvevik.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.materializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import com.flipboard.data.models.Magazine
import h0.k2_2
import h0.p1_2
import u.p0_2

internal class MagazineColumnContent(
    private val magazines: List<Magazine>,
    private val dialog: ZenveVikMagazinePickerDialog
) : Function2<Composer, Int, Unit> {
    public override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-2019230409, changed, -1, "com.flipboard.flip_compose.dialogs.ZenveVikMagazinePickerDialog.MagazineList.<anonymous>.<anonymous>.<anonymous> (ZenveVikMagazinePickerDialog.kt:320)")
        }
        val modifier = p0_2.z(p0_2.l(Modifier, 0.0f, 1, null), null, false, 3, null)
        // Column layout node built inline
        composer.startReplaceableGroup(-483455358)
        val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
        composer.startReplaceableGroup(-1323940314)
        val density = composer.consume(LocalDensity)
        val layoutDirection = composer.consume(LocalLayoutDirection)
        val viewConfiguration = composer.consume(LocalViewConfiguration)
        val nodeFactory = ComposeUiNode.Constructor
        val materializer = materializerOf(modifier)
        // Node emission needs a real applier, so any other applier fails fast.
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        // A fresh node is created only on first insertion. On recomposition the existing node is
        // reused.
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        // Reuse is turned off while the measure policy, density, layout direction and view
        // configuration are written to the node, then turned back on.
        composer.disableReusing()
        val updater = k2_2.a(composer)
        k2_2.b(updater, measurePolicy, ComposeUiNode.SetMeasurePolicy)
        k2_2.b(updater, density, ComposeUiNode.SetDensity)
        k2_2.b(updater, layoutDirection, ComposeUiNode.SetLayoutDirection)
        k2_2.b(updater, viewConfiguration, ComposeUiNode.SetViewConfiguration)
        composer.enableReusing()
        materializer(p1_2.a(p1_2.b(composer)), composer, 0)
        composer.startReplaceableGroup(2058660585)
        composer.startReplaceableGroup(-1163856341)
        val items = magazines
        var magazine: Magazine
        val iterator = items.iterator()
        // Items are emitted in list order, and an empty list yields an empty column.
        while (iterator.hasNext()) {
            magazine = iterator.next()
            dialog.showMagazineItem(magazine, composer, 72)
        }
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()
        // The node ends before the two outer groups opened at the start are closed.
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
