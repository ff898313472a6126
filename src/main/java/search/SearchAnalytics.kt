/*
 * Builds usage events in the search category and submits each at once. There is one method per
 * action: enter bar, receive, interact and navigate. Each method copies its arguments into common
 * event fields. The tracking methods share no state and need no call order, since each call
 * creates and sends a fresh event. The same singleton also holds a state subject typed by
 * SearchState and a feed-type name table, and no tracking method here touches either.
 */
package search

import com.google.firebase.perf.metrics.Trace

import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent

import app.rx.ValueSubject

/**
 * Submits search usage events and holds the current search state.
 */
object SearchAnalytics {

    /**
     * Typed by the sealed SearchState, so each value is an idle, empty or results case.
     */
    val state = ValueSubject<SearchAnalytics.SearchState>()

    /**
     * Of the three cases, only ResultsState carries data: a list of result items together with a
     * query string.
     */
    sealed class SearchState {
        class IdleState : SearchState()
        class EmptyState : SearchState()
        class ResultsState(val searchResultItems: List<SearchResultItem>, val query: String) : SearchState()
    }

    // Maps search result feed types to their names
    val feedTypeNames = hashMapOf(
            SearchResultItem.FEED_TYPE_TOPIC    to "topic",
            SearchResultItem.FEED_TYPE_PROFILE  to "profile",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine"
    )

    /**
     * Carries only the action and category, with no extra fields.
     */
    fun trackEnterBar() {
        val usageEvent = UsageEvent.create(
                UsageEvent.EventAction.enter_bar,
                UsageEvent.EventCategory.search
        )
        usageEvent.submit()
    }

    /**
     * Submits the event first and only then touches the optional Firebase trace. Five of the same
     * values are written to the trace as string attributes, for example numberItems 12 becomes
     * "12", before stop is called, because a stopped trace accepts no more attributes. A null
     * trace skips this step.
     */
    fun trackReceive(searchTerm: String, userInput: String, numberItems: Int, searchType: String,
                     topResultOffered: Int, navFrom: String, timeSpent: Long, success: Int, searchTrace: Trace?) {
        val usageEvent = UsageEvent.create(
                UsageEvent.EventAction.receive,
                UsageEvent.EventCategory.search
        )
        usageEvent.set(UsageEvent.CommonEventData.search_term, searchTerm)
        usageEvent.set(UsageEvent.CommonEventData.item_why, userInput)
        usageEvent.set(UsageEvent.CommonEventData.number_items, numberItems)
        usageEvent.set(UsageEvent.CommonEventData.item_type, searchType)
        usageEvent.set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        usageEvent.set(UsageEvent.CommonEventData.success, success)
        usageEvent.submit()

        searchTrace?.let {
            it.putAttribute("search_term", searchTerm)
            it.putAttribute("search_type", searchType)
            it.putAttribute("number_items", numberItems.toString())
            it.putAttribute("nav_from", navFrom)
            it.putAttribute("success", success.toString())
            it.stop()
        }
    }

    /**
     * The search term and user input may be null and are passed to set as given.
     */
    fun trackInteract(searchTerm: String?, userInput: String?, type: String) {
        val usageEvent = UsageEvent.create(
                UsageEvent.EventAction.interact,
                UsageEvent.EventCategory.search
        )
        usageEvent.set(UsageEvent.CommonEventData.search_term, searchTerm)
        usageEvent.set(UsageEvent.CommonEventData.item_why, userInput)
        usageEvent.set(UsageEvent.CommonEventData.type, type)
        usageEvent.submit()
    }

    /**
     * The type and section_id fields come from the chosen item's feedType and remoteid, while
     * itemId is supplied separately by the caller.
     */
    fun trackNavigate(searchTerm: String, userInput: String, itemId: Int, item: SearchResultItem,
                      topResultSelected: Int, navFrom: String, timeSpent: Long) {
        val usageEvent = UsageEvent.create(
                UsageEvent.EventAction.navigate,
                UsageEvent.EventCategory.search
        )
        usageEvent.set(UsageEvent.CommonEventData.search_term, searchTerm)
        usageEvent.set(UsageEvent.CommonEventData.item_why, userInput)
        usageEvent.set(UsageEvent.CommonEventData.type, item.feedType)
        usageEvent.set(UsageEvent.CommonEventData.item_id, itemId)
        usageEvent.set(UsageEvent.CommonEventData.section_id, item.remoteid)
        usageEvent.set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        usageEvent.submit()
    }
}
