/*
 * Spaces items in a horizontal list so the outer edges of the first and last items get edgeSpace,
 * while each gap between neighbours is split evenly between the two items beside it.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HorizontalEdgeItemDecoration(horizontalSpace: Int, private val edgeSpace: Int = horizontalSpace) : RecyclerView.ItemDecoration() {
    /**
     * Halved because each gap is shared by two items: a space of 16 gives 8 on each side, so
     * neighbours end up 16 apart.
     */
    private val horizontalSpace = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Without an adapter no offsets are set.
        val adapter = parent.adapter ?: return
        val position = parent.getChildAdapterPosition(view)
        when (position) {
            0 -> {
                outRect.set(edgeSpace, 0, horizontalSpace, 0)
            }

            // With a single item, position 0 matches first, so that item gets edgeSpace on the
            // left but only half spacing on the right.
            adapter.itemCount - 1 -> {
                outRect.set(horizontalSpace, 0, edgeSpace, 0)
            }

            else -> {
                outRect.set(horizontalSpace, 0, horizontalSpace, 0)
            }
        }
    }
}
