/*
 * Shows typeahead rows for the current query. Whenever SearchAnalytics.state emits a ResultsState,
 * the list is replaced with the query itself followed by the result titles. One row layout is used
 * for every row, and tapping a row passes its text with the typeahead_search tag to onItemClick.
 */
package search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.bindToView
import flipboard.activities.BaseActivity
import flipboard.gui.bindView
import flipboard.model.SearchResultItem
import app.util.ColorHelper
import app.util.applySchedulers
import app.util.getThemeData

class TypeaheadView(
    activity: BaseActivity,
    private val onItemClick: ((query: String, tag: String) -> Unit)?
) {
    private val adapter = TypeaheadAdapter()
    private val recyclerView: RecyclerView = RecyclerView(activity)

    init {
        recyclerView.apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            adapter = this@TypeaheadView.adapter
        }
        // Other states are ignored, so the last results stay on screen until the next
        // ResultsState.
        SearchAnalytics.state
            .bindToView(recyclerView)
            .applySchedulers()
            .doOnNext { state ->
                if (state is SearchAnalytics.SearchState.ResultsState) {
                    updateResults(state.searchResultItems, state.query)
                }
            }
            .subscribe()
    }

    fun getRecyclerView(): RecyclerView {
        return recyclerView
    }

    private fun updateResults(searchResultItems: List<SearchResultItem>, query: String) {
        val itemList = mutableListOf<SearchTitleRow>()
        itemList += SearchTitleRow(query)
        // The query always heads the list. A result is dropped only when its title equals the
        // lowercased query, so for the query Cats a title cats is dropped but Cats is kept. Null
        // titles become empty rows.
        itemList += searchResultItems.filterNot { it.title == query.lowercase() }.map { SearchTitleRow(it.title.orEmpty()) }
        adapter.setItems(itemList)
        adapter.notifyDataSetChanged()
    }

    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadAdapter.TypeaheadViewHolder>() {
        private var items: List<SearchTitleRow> = emptyList()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: TypeaheadViewHolder, position: Int) {
            holder.setTitle(items[position].title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeaheadViewHolder {
            return TypeaheadViewHolder(parent)
        }

        fun setItems(items: List<SearchTitleRow>) {
            this.items = items
        }

        inner class TypeaheadViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.typeahead_result_row, parent, false)
        ) {
            val itemTextView: TextView by bindView(R.id.title_text)
            val imageView: ImageView by bindView(R.id.image_view)

            init {
                // Tints the row icon with the theme's iconTextColor attribute, once per holder.
                imageView.setColorFilter(ColorHelper.getColorFilter(itemView.context.getThemeData(R.attr.iconTextColor)))
                itemView.setOnClickListener {
                    // Reads the displayed text, so the click reports whichever row this holder is
                    // currently bound to.
                    onItemClick?.invoke(itemTextView.text.toString(), "typeahead_search")
                }
            }

            fun setTitle(title: String) {
                itemTextView.text = title
            }
        }
    }
}
