package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

/** The view holders of the rows [recyclerView] shows now (its attached children), in layout order. */
fun viewHolders(recyclerView: RecyclerView): List<RecyclerView.ViewHolder> =
    (0 until recyclerView.childCount).map { recyclerView.getChildViewHolder(recyclerView.getChildAt(it)) }
