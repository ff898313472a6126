/*
 * Calls onLoadMore once the last visible item comes within five positions of the end of the list.
 * It then waits for the item count to grow before it can call it again.
 */
package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class EndlessScrollListener(
        private val layoutManager: RecyclerView.LayoutManager,
        private val onLoadMore: () -> Unit) : RecyclerView.OnScrollListener() {

    private var loading = false
    private var currentPage = 0
    private var previousItemCount = 0
    private var startingPage = 0
    private val visibleThreshold = 5

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val lastVisibleItem = when (layoutManager) {
            is StaggeredGridLayoutManager -> layoutManager.findLastVisibleItemPositions(null).maxOrNull() ?: 0
            is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
            else -> 0
        }

        val totalItemCount = layoutManager.itemCount

        // When the list shrinks, the baseline restarts; if the list is now empty, the listener
        // waits for items to arrive instead of requesting a load.
        if (totalItemCount < previousItemCount) {
            currentPage = startingPage
            previousItemCount = totalItemCount
            if (totalItemCount == 0) {
                loading = true
            }
        }

        if (loading && totalItemCount > previousItemCount) {
            loading = false
            previousItemCount = totalItemCount
        }

        // With 20 items, last visible position 15 gives 20, which is not above 20; position 16
        // gives 21 and starts a load.
        if (!loading && lastVisibleItem + visibleThreshold > totalItemCount) {
            loading = true
            currentPage += 1
            onLoadMore()
        }
    }

    fun reset() {
        currentPage = startingPage
        previousItemCount = 0
        loading = true
    }
}
