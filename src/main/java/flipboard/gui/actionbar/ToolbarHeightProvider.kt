/*
 * Returns the toolbar height in pixels, read from the toolbar_height dimension on each call.
 */
package flipboard.gui.actionbar

import app.R.dimen as DimenRes

internal class ToolbarHeightProvider(private val toolbar: FLToolbar) : (() -> Int) {
    override fun invoke(): Int {
        return toolbar.resources.getDimensionPixelSize(DimenRes.toolbar_height)
    }
}
