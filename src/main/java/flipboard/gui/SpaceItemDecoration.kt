/*
 * Adds an offset only to the item at adapter position 0. It goes on the top edge for a vertical
 * list and on the left edge for any other orientation; every other item keeps zero offsets.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [space] px before the first row of a list ([orientation] is RecyclerView.VERTICAL or
 * HORIZONTAL), so the first row starts clear of a bar drawn over the list's top (or start).
 */
class SpaceItemDecoration(private val orientation: Int, private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view without an adapter position reports -1, so it never gets the space.
        if (parent.getChildAdapterPosition(view) == 0) {
            if (orientation == RecyclerView.VERTICAL) {
                outRect.top = space
            } else {
                outRect.left = space
            }
        }
    }
}
