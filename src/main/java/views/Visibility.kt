/*
 * Ignores a null view; otherwise hands the flag straight through.
 */
package views

import android.view.View
import flipboard.gui.setVisibleOrGone

/** Shows [view], or takes it out of the layout, by [visible]. */
fun setVisible(view: View?, visible: Boolean) {
    view?.setVisibleOrGone(visible)
}
