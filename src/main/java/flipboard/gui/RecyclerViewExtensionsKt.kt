/*
 * Provides RecyclerView layout helpers: listing the bound view holders in the completely visible
 * range of a linear layout, and writing margins as start and end values.
 */
package flipboard.gui

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.currentCompletelyVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    val layoutManager = layoutManager as? LinearLayoutManager
    val adapter = adapter
    return if (layoutManager != null && adapter != null && adapter.itemCount > 0) {
        val itemCount = adapter.itemCount - 1
        // A -1 from either lookup, when nothing is completely visible, is clamped to 0, and
        // positions without a bound holder are dropped.
        val start = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount)
        val end = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, itemCount)
        (start..end).mapNotNull(::findViewHolderForAdapterPosition)
    } else {
        emptyList()
    }
}

fun ViewGroup.MarginLayoutParams.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    marginStart = left
    topMargin = top
    marginEnd = right
    bottomMargin = bottom
    // Start and end resolve against the params' layout direction, so in RTL the left argument
    // lands on the right edge.
    resolveLayoutDirection(layoutDirection)
}
