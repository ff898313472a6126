/*
 * Passes a checkbox state as the first of two flags, with the second fixed at false.
 */
package flipboard.gui.section

internal class FirstFlagAction(
    private val action: (Boolean, Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        action(checked, false)
    }
}
