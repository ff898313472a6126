/*
 * Inflates a layout holding a recycler view wrapper and an empty-state text view, then lets
 * callers switch which of the two is shown.
 */
package flipboard.gui

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import app.R

/**
 * Shows either a list or a text for the empty state.
 */
class EmptyListStateView(context: Context) : FrameLayout(context) {

    val activePageRecyclerViewWrapper: ActivePageRecyclerViewWrapper
    private val emptyStateView: TextView

    init {
        inflate(getContext(), R.layout.view_empty_state_with_recyclerview, this)
        activePageRecyclerViewWrapper = findViewById(R.id.empty_list_state_recycler_view)
        emptyStateView = findViewById(R.id.empty_list_state_empty_state_view)
    }

    /**
     * After each call exactly one child is visible: true shows only the empty-state text, false
     * shows only the list.
     */
    fun setEmptyState(isEmpty: Boolean) {
        emptyStateView.visibility = if (isEmpty) VISIBLE else GONE
        activePageRecyclerViewWrapper.visibility = if (isEmpty) GONE else VISIBLE
    }
}
