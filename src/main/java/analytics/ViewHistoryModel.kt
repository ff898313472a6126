/*
 * Pages through history entries with a timestamp cursor: refresh loads the first page, loadMore
 * hands the dao the last loaded entry's time, and search or clear reset the list. One load job
 * runs at a time.
 */
package analytics

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import flipboard.activities.StateViewModel
import flipboard.history.ViewHistoryDatabase
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The view history list of [ViewHistoryActivity][flipboard.history.ViewHistoryActivity], newest
 * first, read from the database a page at a time. A search narrows it to titles that contain the
 * search text; an empty or null search shows every entry.
 */
class ViewHistoryModel : StateViewModel() {
    /** The entries loaded so far, for the current search. */
    val entries = MutableLiveData<List<ViewHistoryEntity>>(emptyList())

    var searchText: String? = null
        private set

    private var endReached = false
    private var loadJob: Job? = null

    private val dao: ViewHistoryDao
        get() = ViewHistoryDatabase.instance.viewHistoryDao()

    /** Reloads the first page for the current search. */
    fun refresh() {
        // Cancelling the old job keeps a stale load from writing over the new list.
        loadJob?.cancel()
        endReached = false
        loadJob = viewModelScope.launch {
            // Long.MAX_VALUE puts no upper bound on the time, so the page starts at the newest
            // entry.
            val page = loadPage(Long.MAX_VALUE)
            // A page shorter than PAGE_SIZE is the last: 37 rows end paging, 50 don't; if exactly
            // 50 were left, the next load returns none and ends it.
            endReached = page.size < PAGE_SIZE
            entries.value = page
        }
    }

    /** Appends the next page of older entries, unless one is loading or all are loaded. */
    fun loadMore() {
        if (endReached || loadJob?.isActive == true) return
        val loaded = entries.value.orEmpty()
        // An empty list has no cursor, so nothing loads.
        val oldestSeconds = loaded.lastOrNull()?.timeViewedSeconds ?: return
        loadJob = viewModelScope.launch {
            val page = loadPage(oldestSeconds)
            endReached = page.size < PAGE_SIZE
            entries.value = loaded + page
        }
    }

    /** Shows the entries whose title contains [text]; a blank text shows them all. */
    fun search(text: String?) {
        // " news " becomes "news", and blank or null both become null, so a trailing space or
        // clearing an already empty search doesn't reload.
        val query = text?.trim()?.takeIf { it.isNotEmpty() }
        if (query == searchText) return
        searchText = query
        refresh()
    }

    /** The history was cleared: nothing is left to show. */
    fun clear() {
        loadJob?.cancel()
        // endReached makes loadMore do nothing until a refresh resets it.
        endReached = true
        entries.value = emptyList()
    }

    private suspend fun loadPage(olderThanSeconds: Long): List<ViewHistoryEntity> {
        val query = searchText
        return if (query == null) {
            dao.getRecentEntries(olderThanSeconds, false, PAGE_SIZE)
        } else {
            dao.searchEntries(olderThanSeconds, false, query, PAGE_SIZE)
        }
    }

    companion object {
        const val PAGE_SIZE = 50
    }
}
