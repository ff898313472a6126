/*
 * A single View callback that ignores the view it receives.
 */
package flipboard.gui.section

import android.view.View

private object ViewNoOpAction : Function1<View, Unit> {
    override fun invoke(view: View) {
        onViewClicked(view)
    }

    fun onViewClicked(view: View) {}
}
