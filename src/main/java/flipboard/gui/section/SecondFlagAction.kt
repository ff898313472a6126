/*
 * Passes a checkbox state as the second of two flags, with the first fixed at false.
 */
package flipboard.gui.section

internal class SecondFlagAction(
    private val action: (Boolean, Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        action(false, checked)
    }
}
