/*
 * Adapts the app's four-method drag listener to touch.ItemTouchCallback by handing a private
 * adapter to the superclass constructor. The adapter maps canDrag and onDragHover directly. It
 * turns each finished move into an optional drop followed by an end-of-drag call that is always
 * sent. Drag-state changes are ignored.
 */
package app.dragdrop

import androidx.recyclerview.widget.RecyclerView

/**
 * The drag-to-reorder of [touch.ItemTouchCallback] for listeners that name its steps
 * canDragItem / onItemMoved (each hover) / onItemDropped (a drop at another position) /
 * onItemDragEnded (every drop).
 */
class ItemTouchCallback(
    listener: Listener,
    layoutManager: RecyclerView.LayoutManager,
    isEnabled: Boolean,
) : touch.ItemTouchCallback(ListenerAdapter(listener), layoutManager, isEnabled) {

    interface Listener {
        fun canDragItem(viewHolder: RecyclerView.ViewHolder): Boolean

        fun onItemDropped(
            previousPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            nextPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder,
        )

        fun onItemDragEnded(previousPosition: Int)

        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
    }

    private class ListenerAdapter(private val listener: Listener) : touch.ItemTouchCallback.Listener {
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean = listener.canDragItem(viewHolder)

        override fun onItemMove(
            fromPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder,
        ) {
            // A move that ends where it began, such as 3 to 3, is not a drop; only a move such as
            // 3 to 5 reaches onItemDropped.
            if (fromPosition != toPosition) {
                listener.onItemDropped(fromPosition, draggedItemViewHolder, toPosition, dropPositionViewHolder)
            }
            // Sent after every finished move, whether or not the positions differ, with the
            // starting position.
            listener.onItemDragEnded(fromPosition)
        }

        /**
         * Drag-state changes reach no listener method.
         */
        override fun onDragStateChanged(state: Int) {}

        override fun onDragHover(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            listener.onItemMoved(draggedViewHolder, hoverOverViewHolder)
        }
    }
}
