/*
 * Sets a view's visibility directly; a hidden view uses GONE, so it takes no layout space.
 */
package flipboard.gui

import android.view.View

/** Visibility helpers the grid cells use. */
fun View.setGone() {
    visibility = View.GONE
}

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
