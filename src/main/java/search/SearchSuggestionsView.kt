/*
 * Shows a vertical list of search suggestions: recent searches read from global shared preferences
 * as a JSON string list, followed by trending searches taken once from FlipboardManager at
 * construction. Each section starts with a header row. The list is rebuilt whenever
 * SearchAnalytics.state emits an EmptyState. The inner adapter chooses a header or suggestion row
 * from each item's header flag. A header's clear action drops the recent section and its stored
 * value, and tapping a suggestion passes its text and a source tag to onItemClick.
 */
package search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.bindToView
import flipboard.activities.BaseActivity
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import flipboard.service.getGlobalSharedPrefs
import json.JsonHelper
import com.google.gson.reflect.TypeToken as TypeDescriptor
import app.util.getStringOrNull

class SearchSuggestionsView(
    private val activity: BaseActivity,
    private val onItemClick: ((query: String, sourceTag: String) -> Unit)?
) {
    private val recyclerView: RecyclerView = RecyclerView(activity)
    private val adapter = SuggestionsAdapter()
    /**
     * Trending rows, header included, are filled once in init and reused as the tail of every
     * rebuilt list.
     */
    private val suggestions = mutableListOf<SuggestedSearchItem>()

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // trending searches
        val trendingItems = FlipboardManager.instance.getTrendingSearches().filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
        if (trendingItems != null) {
            suggestions += (
                    SuggestedSearchItem(
                        activity.resources.getString(R.string.discover_trending_searches),
                        true,
                        SuggestedSearchItem.TYPE_TRENDING
                    )
                    )
            suggestions += trendingItems.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING) }
        }
        // Must run after the trending rows are collected, since updateSuggestions appends them
        // after whatever recent rows it finds.
        updateSuggestions()
        // Only EmptyState emissions trigger a rebuild, which rereads the stored recent searches so
        // newly saved ones appear.
        SearchAnalytics.state
            .bindToView(recyclerView)
            .filter { it is SearchAnalytics.SearchState.EmptyState }
            .doOnNext {
                updateSuggestions()
            }
            .subscribe()
    }

    fun getRecyclerView(): RecyclerView {
        return recyclerView
    }

    /**
     * Builds the list from scratch: the recent header and recent rows when any are stored, then
     * the trending rows, then a full adapter refresh. For example, two stored queries and three
     * trending ones give a header, 2 rows, a header and 3 rows, which is 7 items.
     */
    private fun updateSuggestions() {
        // recent searches
        val itemList = mutableListOf<SuggestedSearchItem>()
        val recentSearchJson = getStringOrNull(getGlobalSharedPrefs(), "recent_search_suggestions")
        if (!recentSearchJson.isNullOrBlank()) {
            // A parsed list that is empty adds nothing, so a stored but empty array shows no
            // recent header.
            val recentSearchList: List<String> = JsonHelper.listFromJson(recentSearchJson, object : TypeDescriptor<List<String>>() {})
            if (recentSearchList.isNotEmpty()) {
                itemList += (
                        SuggestedSearchItem(
                            activity.resources.getString(R.string.search_suggestions_recent_searches),
                            true,
                            SuggestedSearchItem.TYPE_RECENT
                        )
                        )
                itemList += recentSearchList.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT) }
            }
        }

        itemList += suggestions
        adapter.setItems(itemList)
        adapter.notifyDataSetChanged()
    }

    /**
     * Removes the recent section in place without a full rebuild, leaving only the trending rows.
     */
    fun clearRecentSearches() {
        FlipboardManager.instance.preferences
            .edit()
            .putString("recent_search_suggestions", "")
            .apply()
        val list = adapter.getItems()
        // recent rows come first, so everything up to the last recent row is removed
        val lastRecentIndex = list.indexOfLast { it.type == SuggestedSearchItem.TYPE_RECENT }
        adapter.setItems(suggestions)
        // With a header, two recent rows and then trending rows, lastRecentIndex is 2, so rows 0
        // to 2 are reported removed. With no recent rows it is -1 and the range is empty.
        adapter.notifyItemRangeRemoved(0, lastRecentIndex + 1)
        SearchAnalytics.trackInteract(null, null, "clear_search_history")
    }

    private inner class SuggestionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<SuggestedSearchItem> = emptyList()

        fun setItems(items: List<SuggestedSearchItem>) {
            this.items = items
        }

        fun getItems(): List<SuggestedSearchItem> {
            return items
        }

        /**
         * viewType comes from getItemViewType below: 1 inflates a suggestion row and any other
         * value inflates a header row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                SuggestionViewHolder(parent)
            } else {
                HeaderViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bindTitle(items[position].itemText)
            } else if (holder is SuggestionViewHolder) {
                holder.bind(items[position])
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        // 0 for header rows, 1 for suggestion rows
        override fun getItemViewType(position: Int): Int {
            return if (items[position].isHeaderTitle) {
                0
            } else {
                1
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.suggestion_header_row, parent, false)
        ) {
            private val titleView: TextView = itemView.findViewById(R.id.suggested_header_title_text)
            private val clearView: TextView = itemView.findViewById(R.id.suggested_header_clear_text)

            init {
                // Every header holder gets this listener, but bindTitle hides the clear text on
                // all headers except the recent-searches one.
                clearView.setOnClickListener {
                    clearRecentSearches()
                }
            }

            fun bindTitle(text: String) {
                titleView.text = text
                // The match is made on the localized title string, so the trending header never
                // shows the clear action.
                clearView.isVisible = text == activity.resources.getString(R.string.search_suggestions_recent_searches)
            }
        }

        private inner class SuggestionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.search_suggestion_row, parent, false)
        ) {
            private val textView: TextView = itemView.findViewById(R.id.suggested_item_text_view)
            /**
             * Null until bind runs, so a click before then is ignored.
             */
            private var sourceTag: String? = null


            init {
                itemView.setOnClickListener {
                    val tag = sourceTag ?: return@setOnClickListener
                    onItemClick?.invoke(textView.text.toString(), tag)
                }
            }

            fun bind(suggestedSearchItem: SuggestedSearchItem) {
                textView.text = suggestedSearchItem.itemText
                // Only TYPE_RECENT maps to recent_search; every other type, trending included,
                // reports trending_search.
                sourceTag = when {
                    suggestedSearchItem.type == SuggestedSearchItem.TYPE_RECENT -> "recent_search"
                    else -> "trending_search"
                }
            }
        }

    }

}
