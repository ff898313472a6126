/*
 * Adds top spacing only above the items in a grid's first row, leaving every other offset at zero.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(private val spanCount: Int, private val spacingHeight: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With spanCount 3, positions 0 to 2 get spacingHeight; a detached view yields NO_POSITION
        // (-1), which is also below spanCount.
        val position = parent.getChildAdapterPosition(view)
        // only the first row gets top spacing
        outRect.set(0, if (position < spanCount ) spacingHeight else 0, 0, 0)
    }
}
