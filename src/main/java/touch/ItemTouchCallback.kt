/*
 * Each hover is passed to the listener as it happens, and the drop is reported once, from
 * clearView, using the start position stored when the drag began. dragFromPosition and lastTarget
 * carry state across one drag and are reset at its start and its end, so the code relies on
 * ItemTouchHelper calling onSelectedChanged, onMove and clearView in that order.
 */
package touch

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for a grid or list: a long press picks an item the [Listener] lets drag; each
 * hover over another draggable item is passed on at once, and the drop is reported with the
 * adapter positions the item had when picked up and when let go.
 */
open class ItemTouchCallback(
    private val listener: Listener,
    private val layoutManager: RecyclerView.LayoutManager,
    private val isEnabled: Boolean,
) : ItemTouchHelper.Callback() {

    /**
     * canDrag decides both which items can be picked up and which can be dropped over;
     * onDragStateChanged receives every action state ItemTouchHelper reports.
     */
    interface Listener {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

        fun onItemMove(
            fromPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder,
        )

        fun onDragStateChanged(state: Int)

        fun onDragHover(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
    }

    /**
     * Holds NO_POSITION between drags, and clearView reports nothing while it does.
     */
    private var dragFromPosition = RecyclerView.NO_POSITION
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun isLongPressDragEnabled(): Boolean = isEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    /**
     * Zero flags mean the item cannot be picked up. GridLayoutManager is tested first because it
     * is also a LinearLayoutManager; vertical lists and any other layout manager get up and down.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!isEnabled || !listener.canDrag(viewHolder)) {
            return 0
        }
        val dragFlags = when {
            layoutManager is GridLayoutManager ->
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
            layoutManager is LinearLayoutManager && layoutManager.orientation == RecyclerView.HORIZONTAL ->
                ItemTouchHelper.START or ItemTouchHelper.END
            else -> ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun canDropOver(
        recyclerView: RecyclerView,
        current: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
    ): Boolean = listener.canDrag(target)

    /**
     * Returning true tells ItemTouchHelper the move happened, but the adapter changes only if
     * onDragHover moves the item, and the drop's toPosition reflects only such moves.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
    ): Boolean {
        listener.onDragHover(viewHolder, target)
        lastTarget = target
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Only a drag start with a holder stores the start position; the release comes as the idle
        // state with a null holder, which leaves the stored position for clearView.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragFromPosition = viewHolder.adapterPosition
            lastTarget = null
        }
        listener.onDragStateChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val fromPosition = dragFromPosition
        val toPosition = viewHolder.adapterPosition
        dragFromPosition = RecyclerView.NO_POSITION
        // A position lost during the drag, for example because the item was removed, skips the
        // report. With no hover the holder stands in as target: picked up and dropped at 3 gives
        // onItemMove(3, holder, 3, holder).
        if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION) {
            listener.onItemMove(fromPosition, viewHolder, toPosition, lastTarget ?: viewHolder)
        }
        lastTarget = null
    }
}
