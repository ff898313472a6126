/*
 * Function object that finishes the held activity each time it is invoked, so it can be posted as
 * a plain action.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity

internal class FinishActivityAction(
    private val activity: FlipboardActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
