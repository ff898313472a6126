/*
 * Builds the history screen in code and connects it to ViewHistoryModel: search text and the clear
 * button go to the model, scrolling near the end asks it for more, and its entries flow through an
 * observer into the adapter. onCreate must run first to wire all this, and onDestroy must run last
 * to remove the observer, which is not tied to any lifecycle.
 */
package analytics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.openItem
import flipboard.history.ViewHistoryDatabase
import flipboard.service.Section

/**
 * The view history screen: a search action bar above the list of viewed items. Tapping an entry
 * opens its item from the view history section; scrolling near the end loads older entries.
 */
class ViewHistoryPresenter(
    private val activity: FlipboardActivity,
    private val viewHistorySection: Section,
    private val viewModel: ViewHistoryModel,
    private val navFrom: String,
) {
    private val actionBar = SearchActionBar(activity)
    private val recyclerView = RecyclerView(activity)
    private val adapter = EntryAdapter()
    /**
     * Kept in a field so onDestroy can remove the very same observer.
     */
    private val entriesObserver = Observer<List<ViewHistoryEntity>> { adapter.submitList(it) }

    val contentView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(actionBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 gives the list all the height the action bar leaves.
        addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Read by the activity on a back press: an open search is closed (true, the press is used);
     * with no search open it is false and the activity closes.
     */
    val isSearchActive: Boolean
        get() = actionBar.collapseSearch()

    fun onCreate(savedInstanceState: Bundle?) {
        actionBar.titleView.text = viewHistorySection.title
        actionBar.onClickBack = { activity.finish() }
        // Every text change goes to the model, which reloads only when the trimmed text differs.
        actionBar.searchTextChangedCallback = { viewModel.search(it) }
        actionBar.clearButton.setOnClickListener {
            ViewHistoryHelper.showClearDialog(activity, ViewHistoryDatabase.instance) { viewModel.clear() }
        }
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // With 50 items, reaching position 45 asks for more; the listener fires on every
                // scroll, and loadMore returns at once while a load runs or all are loaded.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - LOAD_MORE_THRESHOLD) {
                    viewModel.loadMore()
                }
            }
        })
        // observeForever delivers the current list at once and keeps this presenter referenced
        // until onDestroy.
        viewModel.entries.observeForever(entriesObserver)
    }

    /** The screen came to the front ([load]) or left it; on coming back the list is reloaded. */
    fun onActiveChanged(load: Boolean, scrollToStart: Boolean) {
        if (!load) return
        // refresh drops any older pages and loads the newest page again for the current search.
        viewModel.refresh()
        if (scrollToStart) {
            recyclerView.scrollToPosition(0)
        }
    }

    fun onDestroy() {
        viewModel.entries.removeObserver(entriesObserver)
        recyclerView.adapter = null
    }

    private fun onEntryClicked(entry: ViewHistoryEntity, view: View) {
        openItem(entry.validItem, viewHistorySection, 0, activity = activity, wasPreselected = false, viewToAnimateFrom = view, navFrom = navFrom)
    }

    private class EntryHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(android.R.id.text1)
        val sourceView: TextView = view.findViewById(android.R.id.text2)
    }

    private inner class EntryAdapter : ListAdapter<ViewHistoryEntity, EntryHolder>(ViewHistoryEntity.diffCallback) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryHolder =
            EntryHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

        override fun onBindViewHolder(holder: EntryHolder, position: Int) {
            val entry = getItem(position)
            holder.titleView.text = entry.title
            // The second line shows the publisher, or the domain when there is none.
            holder.sourceView.text = entry.publisherName ?: entry.domainName
            // Set on each bind, so a recycled row opens the entry it now shows.
            holder.itemView.setOnClickListener { onEntryClicked(entry, it) }
        }
    }

    companion object {
        private const val LOAD_MORE_THRESHOLD = 5
    }
}
