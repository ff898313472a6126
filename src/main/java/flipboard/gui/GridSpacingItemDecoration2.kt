/*
 * Spaces grid items so each gap between neighbouring columns is horizontalSpacingPx and the outer
 * edges get none, splitting each gap across the two items' offsets, with verticalSpacingPx above
 * rows after the first.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.DimensionUtils

class GridSpacingItemDecoration2(
    context: Context,
    private val spanCount: Int,
    private val horizontalSpacingPx: Int = DimensionUtils.dpToPx(
        2f,
        context
    ),
    private val verticalSpacingPx: Int = DimensionUtils.dpToPx(
        2f,
        context
    )
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        // Only GridLayoutManager is handled, and any other manager leaves the offsets at zero; the
        // spanCount given here must match the grid's.
        val layoutManager = parent.layoutManager as? GridLayoutManager
        layoutManager?.also {
            val spanStart = it.spanSizeLookup.getSpanIndex(position,
                spanCount)
            val spanSize = it.spanSizeLookup.getSpanSize(position)
            val column = spanStart % spanCount
            val endColumn = (spanStart + spanSize - 1) % spanCount
            // With spanCount 3 and 6 px, columns 0, 1 and 2 get left/right 0/4, 2/2 and 4/0, so
            // each gap is 4+2 = 6 px and every item gives up 4 px; a two-span item from column 0
            // gets 0/2.
            val left = horizontalSpacingPx * column / spanCount
            val right = horizontalSpacingPx - horizontalSpacingPx * (endColumn + 1) / spanCount
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = right
                outRect.right = left
            } else {
                outRect.left = left
                outRect.right = right
            }

            // Add top margin only for rows other than the top row
            if (position > spanStart) {
                outRect.top = verticalSpacingPx
            }
        }
    }
}
