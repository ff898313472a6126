package flipboard.gui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class FloaterAttachListener(private val recyclerView: RecyclerView,
                                    private val coordinator: FloatingViewCoordinator) :
        RecyclerView.OnChildAttachStateChangeListener {
    /**
     * Called on detach; the anchor view is cleared so layout keeps its last known anchorY.
     */
    override fun onChildViewDetachedFromWindow(view: View) {
        // Clear the anchor view of the floater keyed by this holder's view type.
        val holder = recyclerView.getChildViewHolder(view)
        // Only holders that report a view type can anchor a floater, since floaters are keyed by
        // view type.
        if (holder is ViewTyped) {
            val viewType = holder.viewType
            coordinator.floaters[viewType]?.floaterView = null
        }
    }

    /**
     * Called on attach; the stored position is what decides whether the floater is inside the
     * visible range.
     */
    override fun onChildViewAttachedToWindow(view: View) {
        // Record the anchor view and adapter position of the floater keyed by this holder's view type.
        val holder = recyclerView.getChildViewHolder(view)
        if (holder is ViewTyped) {
            val viewType = holder.viewType
            coordinator.floaters[viewType]?.let {
                it.floaterView = holder.itemView
                it.position = holder.getAdapterPosition()
            }
        }
    }
}
