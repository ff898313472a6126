/*
 * Copies a pair of checkbox states into two shared boolean refs, so flags captured by the caller
 * see the latest values.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref

internal class BooleanPairAction(
    private val flag1: Ref.BooleanRef,
    private val flag2: Ref.BooleanRef
) : (Boolean, Boolean) -> Unit {
    override fun invoke(checked1: Boolean, checked2: Boolean) {
        flag1.element = checked1
        flag2.element = checked2
    }
}
