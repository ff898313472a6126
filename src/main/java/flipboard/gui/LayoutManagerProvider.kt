/*
 * Returns the RecyclerView's layout manager, read on each call and cast to LinearLayoutManager,
 * which it must be.
 */
package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class LayoutManagerProvider(private val recyclerView: RecyclerView) :
        () -> LinearLayoutManager {
    override fun invoke(): LinearLayoutManager {
        return recyclerView.getLayoutManager() as LinearLayoutManager
    }
}
