/*
 * Adapts touch.ItemTouchCallback to a listener that thinks in drag steps. The constructor wraps
 * the listener in ListenerAdapter, which forwards the drag check and each hover, ignores
 * drag-state changes, and reports the base class's item move as onDragFinished only when the
 * position changed. onSelectedChanged adds the start of a drag.
 */
package reorder

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * The drag-to-reorder of [touch.ItemTouchCallback] for listeners that name its steps
 * canDrag / onDragStarted (an item is picked up) / onMove (each hover) / onDragFinished (a drop at
 * another position).
 */
class ReorderCallback(
    private val listener: Listener,
    layoutManager: RecyclerView.LayoutManager,
    isEnabled: Boolean,
) : touch.ItemTouchCallback(ListenerAdapter(listener), layoutManager, isEnabled) {

    interface Listener {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

        fun onDragStarted(position: Int)

        fun onMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)

        fun onDragFinished(
            fromPosition: Int,
            fromHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            toHolder: RecyclerView.ViewHolder,
        )
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Only a drag reports a start. Swipe or idle selections are passed over, and so is the
        // null holder that comes when a selection ends.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            // bindingAdapterPosition can be RecyclerView.NO_POSITION (-1) if the holder's item
            // left the adapter, so in that case the listener receives -1.
            listener.onDragStarted(viewHolder.bindingAdapterPosition)
        }
    }

    private class ListenerAdapter(private val listener: Listener) : touch.ItemTouchCallback.Listener {
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean = listener.canDrag(viewHolder)

        override fun onItemMove(
            fromPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder,
        ) {
            // A drop back at its starting position, such as from 3 to 3, reports nothing, so
            // onDragFinished always means a real reordering.
            if (fromPosition != toPosition) {
                listener.onDragFinished(fromPosition, draggedItemViewHolder, toPosition, dropPositionViewHolder)
            }
        }

        /**
         * Drag-state changes are not forwarded; the drag start reaches the listener through
         * onSelectedChanged instead.
         */
        override fun onDragStateChanged(state: Int) {}

        /**
         * Called on every hover, so the listener can move items live while the drag is still in
         * progress.
         */
        override fun onDragHover(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            listener.onMove(draggedViewHolder, hoverOverViewHolder)
        }
    }
}
