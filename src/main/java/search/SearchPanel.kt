/*
 * Runs a search screen: debounced edits in the text field fetch autosuggest results for a
 * typeahead list, and a full search fills a tabbed results pager. A ViewFlipper holds four
 * children (suggestions, typeahead, loading, results), added in the same order as the
 * SearchViewState indices, so setViewState picks a child by enum index. performSearch fetches
 * categorized results, and displaySearchResults spreads them over a combined page at index 0 and
 * per-category tabs kept in SearchTabsAdapter's page list; the social and story tabs load only
 * when selected, and the story tab pages further through a Section's item events. Fields such as
 * sectionId, currentSection and the allow flags are shared by these callbacks, and resetResults
 * clears them before each new result set. Recent queries are stored as a JSON list in shared
 * preferences, and analytics are reported at each step.
 */
package search

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.R
import app.feed.bindToView
import app.util.ColorHelper
import app.util.DimensionUtils
import app.util.StringFormatter
import app.util.getStringOrNull
import app.util.getThemeData
import app.util.hideKeyboard
import app.util.observeOnMainThread
import com.google.android.material.tabs.TabLayout
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.toValidItem
import flipboard.service.AppPreferences
import flipboard.service.FlipboardSettings
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import json.JsonMapper
import com.google.gson.reflect.TypeToken
import rx.ResultSubscriber
import reactive.SingleResultSubscriber as SocialResultSubscriber
import app.feed.item.PostItem
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.math.max
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import com.google.firebase.perf.FirebasePerformance
import io.reactivex.rxjava3.core.Observable
import com.jakewharton.rxbinding4.widget.textChanges

/**
 * When interceptItemClick is non-null, a tapped result is turned into a Section and handed to it
 * instead of being opened, and story results are placed straight into their tab rather than loaded
 * later; a non-empty searchQuery runs a search as soon as the panel is built.
 */
class SearchPanel(
    private val activity: FlipboardActivity,
    searchQuery: String?,
    hideBackButton: Boolean,
    private val interceptItemClick: ((Section) -> Unit)?
) {
    /**
     * Root view inflated in init; the host must attach it to show the panel.
     */
    val contentView: View
    private val searchInput: FLSearchEditText
    private val searchSpinner: ProgressBar
    private val backButton: ImageButton
    private val resultViewFlipper: ViewFlipper
    private val suggestionsView: SearchSuggestionsView
    private val typeaheadView: TypeaheadView
    private val loadingView: View

    private val resultsAdapter: SearchTabsAdapter

    private val resultTabView: View
    private val searchResultViewPager: ViewPager

    private var query = ""
    /**
     * Trimmed input text captured when the latest full search started, reported to analytics as
     * the original query next to the searched term.
     */
    private var lastSearchQuery = ""

    /**
     * Maps a social category title to all of its rows from the last social search; the first three
     * rows are shown, and seeMoreSocial takes an entry out once to reveal the rest.
     */
    private var socialResultsMap: MutableMap<String, List<SearchListItem>> = mutableMapOf()

    /**
     * Each index is the ViewFlipper child position, so it must follow the order of the addView
     * calls in init.
     */
    private enum class SearchViewState(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3)
    }

    /**
     * Start of the latest full search; handleOnItemClicked reports the time from it to a result
     * click.
     */
    private var searchStartTime: Long = System.currentTimeMillis()

    /**
     * Remote id of the first story result, set by displaySearchResults and read by
     * loadSectionResults when the story tab is selected; null means no story section is loaded.
     */
    private var sectionId: String? = null
    /**
     * Together with allowSectionSearch, limits the lazy social and story tabs to one successful
     * load per result set; resetResults sets both back to true.
     */
    private var allowSocialSearch: Boolean = true
    private var allowSectionSearch: Boolean = true
    /**
     * Last trimmed text sent to autosuggest, used to drop repeated debounced emissions;
     * performSearch also sets it so that the text it writes into the field is not fetched again.
     */
    private var lastTypeaheadQuery = ""

    /**
     * Set after a story load or load-more starts, and used for the duration reported when the
     * section's results arrive.
     */
    private var sectionLoadStartTime: Long = 0
    /**
     * Section behind the story tab, needed by reachEndOfList to page further.
     */
    private var currentSection: Section? = null
    /**
     * Trace started by reachEndOfList, used for analytics when a load-more event arrives.
     */
    private var loadMoreTrace: Trace? = null
    /**
     * Largest item count of any category seen by displaySearchResults; it is only raised with max,
     * and maybeLoadMoreForTab compares a tab's length against it.
     */
    private var maxItemCount: Int = 0
    /**
     * Subscription to the story section's events, disposed by resetResults so that events from an
     * earlier section cannot write into new results.
     */
    private var searchDisposable: Disposable? = null

    /**
     * Set by performSearch just before it writes into the field, so that the next debounced text
     * emission is dropped once instead of triggering autosuggest.
     */
    private var suppressTextChange = false

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)
        searchInput = contentView.findViewById(R.id.search_view_input)
        searchSpinner = contentView.findViewById(R.id.search_view_spinner)
        backButton = contentView.findViewById(R.id.search_view_back_button)
        resultViewFlipper = contentView.findViewById(R.id.search_view_result_view_flipper)

        // Both lists pass the chosen query and a navigation source label into performSearch, the
        // same path used by the Enter key.
        suggestionsView = SearchSuggestionsView(activity) { query: String, navFrom: String ->
            performSearch(query, navFrom)
        }
        typeaheadView = TypeaheadView(activity) { query: String, navFrom: String ->
            performSearch(query, navFrom)
        }
        // The loading child is tinted and starts hidden; performSearch shows it and hides it again
        // in doFinally.
        loadingView =
            LayoutInflater.from(activity).inflate(R.layout.search_partial_loading, null).apply {
                findViewById<FLBusyView>(R.id.busy_view)
                    .indeterminateDrawable
                    .colorFilter =
                    ColorHelper.getColorFilterForResource(activity, R.color.search_progress_tint)
                visibility = View.GONE
            }

        // The adapter gets the paging, navigation, click and end-of-list handlers by reference, so
        // list rows call back into this class.
        resultsAdapter =
            SearchTabsAdapter(
                activity,
                ::seeMoreSearch,
                ::seeMoreNavigate,
                ::seeMoreSocial,
                ::handleOnItemClicked,
                ::handleOnSocialMoreItemClicked,
                ::reachEndOfList
            )

        resultTabView = LayoutInflater.from(activity).inflate(R.layout.search_result_tab_view, null)
        searchResultViewPager = resultTabView.findViewById(R.id.search_result_viewpager)
        searchResultViewPager.adapter = resultsAdapter

        // The tabs are linked to the pager before resetResults fills every page with a single
        // ErrorItem, so no tab starts without content.
        resultTabView.apply {
            findViewById<TabLayout>(R.id.search_result_tabs).setupWithViewPager(searchResultViewPager)
            resetResults()
        }

        searchResultViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // do nothing
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // do nothing
            }

            // Tabs are matched by name: social and story fetch their own data on first selection,
            // while profile, magazine and topic only request another page when their last row is a
            // more-results row.
            override fun onPageSelected(position: Int) {
                when (resultsAdapter.getTabName(position)) {
                    "social" -> loadSocialResults(position)
                    "profile" -> maybeLoadMoreForTab(position)
                    "magazine" -> maybeLoadMoreForTab(position)
                    "story" -> loadSectionResults(position)
                    "topic" -> maybeLoadMoreForTab(position)
                }
                val tabName = resultsAdapter.getPageTitle(position).toString()
                SearchAnalytics.trackInteract(
                    getQueryText(),
                    lastSearchQuery,
                    "tap_${tabName.lowercase()}"
                )
            }
        })

        searchSpinner.indeterminateDrawable.colorFilter =
            ColorHelper.getColorFilterForResource(activity, R.color.search_progress_tint)
        backButton.setColorFilter(
            ColorHelper.getColorFilter(getThemeData(activity, R.attr.searchIconTint))
        )

        // In the hide case only the icon changes to a close icon; no click listener is set, so the
        // button does nothing.
        if (hideBackButton) {
            backButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_x))
        } else {
            backButton.setOnClickListener {
                activity.finish()
            }
        }

        // The field is focused and the keyboard opened straight away, so typing can begin as soon
        // as the panel appears.
        searchInput.requestFocus()
        DimensionUtils.focusAndShowKeyboard(activity, searchInput, 0)
        // The addView order sets the child indices that SearchViewState relies on.
        resultViewFlipper.apply {
            addView(suggestionsView.getRecyclerView())
            addView(typeaheadView.getRecyclerView())
            addView(loadingView)
            addView(resultTabView)
        }
        setViewState(SearchViewState.SUGGESTIONS)

        // Text changes are debounced by 250 ms and handled on the main thread; flatMap returns the
        // autosuggest request, so only its outcome reaches ResultSubscriber, and ignored emissions
        // map to an empty Observable.
        searchInput.textChanges()
            .debounce(250, TimeUnit.MILLISECONDS)
            .observeOnMainThread()
            .flatMap { query: CharSequence ->
                val queryString = query.toString().trim()

                // Consumes the one emission caused by performSearch writing a query into the
                // field.
                if (suppressTextChange) {
                    suppressTextChange = false
                    return@flatMap Observable.empty()
                }

                // Compares trimmed text, so typing "cat " after "cat" makes no new request.
                if (lastTypeaheadQuery != queryString) {
                    lastTypeaheadQuery = queryString
                    if (queryString.isNotEmpty()) {
                        // Stays true only if the request never emits; doFinally then posts an
                        // empty result state so the typeahead view is still shown after a failure
                        // or an empty completion.
                        var updateTypeaheadResults = true
                        searchSpinner.visibility = View.VISIBLE
                        FlipboardManager.instance.flapClient.searchByType(queryString, "autosuggest")
                            .observeOnMainThread()
                            .doOnNext {
                                // Autosuggest results are posted to SearchAnalytics.state as a
                                // ResultsState together with the query, not handed to
                                // typeaheadView directly.
                                SearchAnalytics.state.post(
                                    SearchAnalytics.SearchState.ResultsState(
                                    it.searchResultItems.orEmpty(),
                                    queryString
                                ))
                                setViewState(SearchViewState.TYPEAHEAD)
                                updateTypeaheadResults = false
                            }
                            .doFinally {
                                // The spinner is hidden on every ending (success, error or
                                // disposal), while the empty state is posted only when nothing was
                                // emitted.
                                if (updateTypeaheadResults) {
                                    SearchAnalytics.state.post(
                                        SearchAnalytics.SearchState.ResultsState(
                                        emptyList(),
                                        queryString
                                    ))
                                    setViewState(SearchViewState.TYPEAHEAD)
                                }
                                searchSpinner.visibility = View.GONE
                            }
                    } else {
                        // Clearing the field goes back to the suggestions list without making a
                        // request.
                        setViewState(SearchViewState.SUGGESTIONS)
                        Observable.empty()
                    }
                } else {
                    Observable.empty()
                }
            }
            .subscribe(ResultSubscriber())

        searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                performSearch(searchInput.getText().toString().trim(), "main_search")
            }
            // Returning false leaves the key event unconsumed, so the field's own handling still
            // runs after the search starts.
            return@setOnKeyListener false
        }

        SearchAnalytics.trackEnterBar()

        if (searchQuery?.isNotEmpty() == true) {
            lastSearchQuery = searchQuery
            performSearch(searchQuery.trim(), "main_search")
        }
    }

    /**
     * Selects a starting tab from the query, clears every page and rebuilds them from the category
     * list: page 0 gets headers, items and more-rows for every category, and each category with
     * its own tab gets its items, with the top result moved into a matching category; it ends with
     * a receive event that counts items plus more-rows.
     */
    private fun displaySearchResults(
        query: String,
        originalQuery: String,
        duration: Long,
        navFrom: String,
        results: List<SearchResultCategory>?,
        trace: Trace
    ) {
        // A query with "@" opens the profile tab, one with "#" the topic tab, otherwise page 0;
        // for example "@news" lands on profile even before results are filled in.
        if (query.contains("@")) {
            searchResultViewPager
                .setCurrentItem(resultsAdapter.getPositionForTab("profile"), true)
        } else if (query.contains("#")) {
            searchResultViewPager
                .setCurrentItem(resultsAdapter.getPositionForTab("topic"), true)
        } else {
            searchResultViewPager.setCurrentItem(0, true)
        }

        // Every pager child is treated as a RecyclerView and scrolled to the top, so a new result
        // set starts at its first row.
        searchResultViewPager.forEach { child ->
            (child as RecyclerView).scrollToPosition(0)
        }

        // Clears the page lists, sectionId and the lazy-load flags before the new results are
        // placed.
        resetResults()

        var totalCount = 0
        var topItem: SearchResultItem? = null
        var hasTopResult = false
        // With null or empty results, every page keeps the single ErrorItem that resetResults put
        // there.
        if (results?.isNotEmpty() == true) {
            val listWithHeaders = mutableListOf<SearchListItem>()
            // Story categories are dropped unless the config flag enables story search.
            val filteredResults = when {
                FlipboardSettings.config.enableStorySearch ->
                    results

                else -> results.filter { it.category != "story" }
            }
            for (category in filteredResults) {
                // The first item of the top_result category is held in topItem and later put at
                // the head of the category whose name matches its feed type through
                // SearchAnalytics.feedTypeNames.
                if (category.category == "top_result") {
                    topItem = category.searchResultItems.firstOrNull()
                    hasTopResult = true
                }

                val items = buildCategoryItems(category)
                // Trace: for [top_result {A, a magazine}, magazine {B, C}], when A's feed type
                // maps to "magazine" that category becomes [A, B, C] and topItem is cleared so it
                // is placed only once; only categories after top_result can take it.
                if (topItem != null && SearchAnalytics.feedTypeNames[topItem.feedType] == category.category) {
                    items.add(0, topItem.toListItem())
                    topItem = null
                }

                if (items.isNotEmpty()) {
                    // Records the longest category list, which maybeLoadMoreForTab later compares
                    // against.
                    maxItemCount = max(maxItemCount, items.size)
                    val tabIndex = resultsAdapter.getPositionForTab(category.category)
                    // getPositionForTab returns -1 for categories without their own tab; those
                    // appear only on page 0.
                    val shouldSaveTab = tabIndex != -1

                    listWithHeaders.add(HeaderItem(category.categoryTitle, false))
                    listWithHeaders.addAll(items)
                    totalCount += items.size

                    // On page 0, a category with its own tab ends in a CategoryTitleItem, while
                    // one without a tab ends in a MoreResultsItem that pages in place; either row
                    // adds one to totalCount.
                    if (category.moreResult != null) {
                        if (shouldSaveTab) {
                            listWithHeaders.add(
                                CategoryTitleItem(
                                    category.category,
                                    category.categoryTitle
                                )
                            )
                        } else {
                            listWithHeaders.add(
                                MoreResultsItem(
                                    category.category,
                                    category.categoryTitle,
                                    category.moreResult,
                                    false
                                )
                            )
                        }
                        totalCount++
                    }
                    if (shouldSaveTab) {
                        // Without an item interceptor, the story tab is not filled here; it is
                        // filled later by loadSectionResults from the first item's remote id.
                        if (interceptItemClick == null && category.category == SearchResultItem.FEED_TYPE_STORY) {
                            // Story results are loaded later from this section
                            sectionId = category.searchResultItems[0].remoteid.toString()
                        } else {
                            // This more-row is added after items was copied into listWithHeaders,
                            // so only the tab's own list ends with it, which is the row
                            // maybeLoadMoreForTab looks for.
                            if (category.moreResult != null) {
                                items.add(
                                    MoreResultsItem(
                                        category.category,
                                        category.categoryTitle,
                                        category.moreResult,
                                        false
                                    )
                                )
                            }
                            setTabItems(tabIndex, items)
                        }
                    }
                }
            }

            // A top result that matched no category replaces the contents of its own tab, when one
            // exists, as a single row.
            topItem?.let {
                val tabName = SearchAnalytics.feedTypeNames[it.feedType]
                if (tabName != null) {
                    val tabIndex = resultsAdapter.getPositionForTab(tabName)
                    if (tabIndex != -1) {
                        setTabItems(tabIndex, listOf(it.toListItem()))
                    }
                }
            }

            // Page 0 always receives the combined list, even if some categories had no tab.
            setTabItems(0, listWithHeaders)
        }

        // Refreshes the pager after the page lists were replaced.
        resultsAdapter.notifyDataSetChanged()

        // The top-result flag is 1 only when a top_result category was present, and the success
        // flag is always 1 on this path.
        SearchAnalytics.trackReceive(
            query,
            originalQuery,
            totalCount,
            "initial_search",
            if (hasTopResult) 1 else 0,
            navFrom,
            duration,
            1,
            trace
        )
    }

    /**
     * Runs when a profile, magazine or topic tab is selected: if the last row is a MoreResultsItem
     * and the list's last index is at most maxItemCount, the next page is requested with that
     * index as the insert position. Example: [a, b, c, More] has last index 3; with maxItemCount 5
     * it loads.
     */
    private fun maybeLoadMoreForTab(tabIndex: Int) {
        val listItem = resultsAdapter.getPageItems()[tabIndex].lastOrNull()
        val lastIndex = resultsAdapter.getPageItems()[tabIndex].lastIndex
        val shouldLoadMore = lastIndex <= maxItemCount
        if (listItem is MoreResultsItem && shouldLoadMore) {
            seeMoreSearch(
                listItem.category,
                listItem.moreResult,
                lastIndex
            )
        }
    }

    /**
     * Drops null entries and those with empty titles before mapping, and returns a mutable list so
     * callers can insert a top item or append a more-row.
     */
    private fun buildCategoryItems(category: SearchResultCategory): MutableList<SearchListItem> {
        return category.searchResultItems
            .filter { it?.title.isNullOrEmpty().not() }
            .map { it.toListItem() }
            .toMutableList()
    }

    private fun getQueryText(): String = searchInput.getText().toString()

    /**
     * Tab and position describe where the click happened; a keyword-search item, when there is no
     * interceptor, only switches to the story tab, returns early and is not reported.
     */
    private fun handleOnItemClicked(position: Int, item: SearchResultItem) {
        if (interceptItemClick == null && item.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            val storyTabIndex = resultsAdapter.getPositionForTab("story")
            searchResultViewPager.setCurrentItem(storyTabIndex, true)
            return
        }

        // With an interceptor, the current user's section for the item is fetched or created from
        // the item's fields and passed on; otherwise the item is opened through SectionLauncher.
        if (interceptItemClick != null) {
            val section = FlipboardManager.instance.run {
                currentUser.getOrCreateSection(
                    item.remoteid.toString(),
                    item.feedType,
                    item.title,
                    item.service,
                    item.imageURL,
                    false
                )
            }
            interceptItemClick.invoke(section)
        } else {
            SectionLauncher.forSearchResult(item).openSection(activity, "main_search")
        }

        val tabIndex = searchResultViewPager.currentItem
        val tabName = resultsAdapter.getPageTitle(tabIndex).toString()
        val duration = System.currentTimeMillis() - searchStartTime

        // Position 1 on page 0 is the first row after the opening HeaderItem, which is what the
        // top-position flag checks for.
        SearchAnalytics.trackNavigate(
            getQueryText(),
            lastSearchQuery,
            position,
            item,
            if (tabIndex == 0 && position == 1) 1 else 0,
            "${tabName.lowercase()}_tab",
            duration
        )
    }

    /**
     * Only reports that a social group was expanded; seeMoreSocial does the expanding.
     */
    private fun handleOnSocialMoreItemClicked(feedType: String) {
        SearchAnalytics.trackInteract(getQueryText(), lastSearchQuery, "more_$feedType")
    }

    /**
     * Returns shared state to its starting point for a new result set: disposes the story
     * subscription, clears the story section, re-enables the lazy tab loads and puts one ErrorItem
     * on every page.
     */
    private fun resetResults() {
        searchDisposable?.dispose()
        searchDisposable = null

        sectionId = null
        currentSection = null
        allowSocialSearch = true
        allowSectionSearch = true

        // Both the page list and any adapter already created are updated, because getAdapterAt can
        // return null for a page not yet built, and the page list is then what that page reads
        // later.
        for (i in 0 until resultsAdapter.count) {
            val items = listOf(ErrorItem())
            resultsAdapter.getPageItems()[i] = items
            resultsAdapter.getAdapterAt(i)?.replaceItems(items)
        }
    }

    /**
     * Runs a full search for s. navFrom labels where it came from for analytics, and the
     * recent-search list is updated as soon as the request starts, whatever its outcome.
     */
    private fun performSearch(s: String, navFrom: String) {
        searchInput.hideKeyboard()
        // Set before the empty check, so the debounced echo of this text is never sent to
        // autosuggest.
        lastTypeaheadQuery = s
        if (s.isEmpty()) {
            return
        }

        // The local startTime is captured for this request's durations, while searchStartTime is
        // shared with later click tracking.
        val startTime = System.currentTimeMillis()
        searchStartTime = startTime
        val searchTrace = startSearchTrace()

        // Read before the field might be overwritten, so analytics keep what the user had typed,
        // not the chosen suggestion.
        val originalQuery = searchInput.text.toString().trim()
        lastSearchQuery = originalQuery
        // A case-insensitive match leaves the field untouched; for example a tapped suggestion
        // "Cats" while "cats" is typed does not rewrite it.
        if (s.lowercase() != searchInput.getText().toString().trim().lowercase()) {
            suppressTextChange = true
            searchInput.setText(s)
        }

        // Shows the loading child right away, and doFinally hides it again.
        setViewState(SearchViewState.LOADING)
        loadingView.visibility = View.VISIBLE

        FlipboardManager.instance.flapClient.searchCategories(s)
            .observeOnMainThread()
            .doOnNext {
                val duration = System.currentTimeMillis() - startTime
                // lastSearchQuery is read when the response arrives, and only then does the
                // flipper switch to the results child.
                displaySearchResults(
                    originalQuery = lastSearchQuery,
                    query = s,
                    duration = duration,
                    navFrom = navFrom,
                    results = it,
                    trace = searchTrace
                )
                setViewState(SearchViewState.SEARCH_RESULTS)
            }
            .doOnError {
                // On error the failure is shown and reported with zero results and a success flag
                // of 0.
                showSearchError()
                val duration = System.currentTimeMillis() - startTime
                SearchAnalytics.trackReceive(
                    s,
                    lastSearchQuery,
                    0,
                    "initial_search",
                    0,
                    navFrom,
                    duration,
                    0,
                    searchTrace
                )
            }
            .doFinally {
                loadingView.visibility = View.GONE
                // If the results child was never shown (error or no emission), the flipper returns
                // to suggestions rather than staying on the loading child.
                if (resultViewFlipper.displayedChild == SearchViewState.LOADING.index) {
                    setViewState(SearchViewState.SUGGESTIONS)
                }
            }
            .subscribe(ResultSubscriber())

        // Called after subscribing, outside the callbacks, so failed searches are saved too.
        saveRecentSearch(s)
    }

    /**
     * Switches the pager to a category's tab; a category without a tab (-1) is ignored.
     */
    private fun seeMoreNavigate(category: String) {
        val tabIndex = resultsAdapter.getPositionForTab(category)
        if (tabIndex != -1) searchResultViewPager.currentItem = tabIndex
    }

    /** Shows the results tab of [tabName] (story, topic, magazine, profile, social), if there is one. */
    fun showResultsTab(tabName: String) = seeMoreNavigate(tabName)

    /**
     * Fetches the next page for a category using the lowercased, trimmed field text and the
     * nextPage token, then inserts the new rows at expectedResultSize in the category's tab.
     */
    private fun seeMoreSearch(
        category: String,
        nextPage: String,
        expectedResultSize: Int
    ) {
        // A category without its own tab pages inside page 0.
        var tabIndex = resultsAdapter.getPositionForTab(category)
        if (tabIndex == -1) {
            tabIndex = 0
        }

        val loadMoreStartTime = System.currentTimeMillis()
        val loadMoreTrace = startSearchTrace()
        FlipboardManager.instance.flapClient.searchSeeMore(
            searchInput.text.toString().trim().lowercase(),
            nextPage
        )
            .observeOnMainThread()
            .doOnNext {
                // Only the first category of the response is used, and an empty response changes
                // nothing but is still reported.
                if (it.isNotEmpty()) {
                    val categoryItem = it[0]
                    val categoryItems = buildCategoryItems(categoryItem)

                    // A trailing more-row is kept only while the server still returns a moreResult
                    // token, so paging ends when it is null.
                    if (categoryItem.moreResult != null) {
                        categoryItems.add(
                            MoreResultsItem(
                                categoryItem.category,
                                categoryItem.categoryTitle,
                                categoryItem.moreResult,
                                false
                            )
                        )
                    }
                    updateTabItems(categoryItems, tabIndex, expectedResultSize)
                }

                // The reported count is the first category's raw item count, including rows that
                // buildCategoryItems filtered out.
                val duration = System.currentTimeMillis() - loadMoreStartTime
                SearchAnalytics.trackReceive(
                    getQueryText(),
                    lastSearchQuery,
                    it.firstOrNull()?.searchResultItems?.size ?: 0,
                    "more_results",
                    0,
                    "main_search",
                    duration,
                    1,
                    loadMoreTrace
                )
            }
            .doOnError {
                showSearchError()
                val duration = System.currentTimeMillis() - loadMoreStartTime
                SearchAnalytics.trackReceive(
                    getQueryText(),
                    lastSearchQuery,
                    0,
                    "more_results",
                    0,
                    "main_search",
                    duration,
                    0,
                    loadMoreTrace
                )
            }
            .subscribe(ResultSubscriber())
    }

    /**
     * Reveals the rows of a social group hidden beyond the first three, inserting them at position
     * in the social tab.
     */
    private fun seeMoreSocial(group: String, position: Int) {
        val socialGroup = socialResultsMap[group] ?: return
        // Taking the entry out means a second tap on the same group finds nothing and returns.
        socialResultsMap.remove(group)
        // The first three rows are already on screen, so a group of 7 gives takeLast(4).
        val newItemCount = socialGroup.size - 3
        if (newItemCount > 0) {
            val items = socialGroup.takeLast(newItemCount)
            updateTabItems(items, resultsAdapter.getPositionForTab("social"), position)
        }
    }

    private fun showSearchError() {
        val res = activity.resources
        activity.toolbarHelper.showError(res.getString(R.string.search_error))
    }

    /**
     * Every search, load-more and social or story request starts a new trace under the same name.
     */
    private fun startSearchTrace(): Trace = FirebasePerformance.startTrace("Time to search")

    /**
     * Skips the set when the child is already shown.
     */
    private fun setViewState(state: SearchViewState) {
        if (resultViewFlipper.displayedChild != state.index) {
            resultViewFlipper.displayedChild = state.index
        }
    }

    /**
     * Topic results become tag rows, magazines become top-result rows, and every other feed type
     * becomes a plain SearchResultRow.
     */
    private fun SearchResultItem.toListItem(): SearchListItem =
        when (feedType) {
            SearchResultItem.FEED_TYPE_TOPIC -> {
                TopicTagResultItem(this)
            }

            SearchResultItem.FEED_TYPE_MAGAZINE -> {
                TopResultItem(this)
            }

            else -> {
                SearchResultRow(this)
            }
        }

    /**
     * Hands the rows to the tab's adapter for insertion at expectedResultSize and stores the list
     * it returns as the page list, keeping both in step; nothing changes if the adapter is not yet
     * created.
     */
    private fun updateTabItems(
        items: List<SearchListItem>,
        currentTabIndex: Int,
        expectedResultSize: Int
    ) {
        val adapter = resultsAdapter.getAdapterAt(currentTabIndex) ?: return
        val finalList =
            adapter.insertMoreItems(items, expectedResultSize)
        resultsAdapter.getPageItems()[currentTabIndex] = finalList
    }

    /**
     * Keeps at most five lowercased queries, newest first and without repeats: a repeat moves to
     * the front, and a full list loses its last entry. Example: [a, b, c, d, e] with "f" gives [f,
     * a, b, c, d], and with "c" gives [c, a, b, d, e].
     */
    private fun saveRecentSearch(recentSearch: String) {
        val formattedQuery = recentSearch.lowercase()

        val pref = AppPreferences.sharedPreferences
        val recentSearchJson = pref.getStringOrNull("recent_search_suggestions")
        val typeDescriptor = object : TypeToken<List<String>>() {}

        // A missing or blank stored value starts an empty list.
        val currentSearches: MutableList<String> =
            if (recentSearchJson != null && !recentSearchJson.isBlank()) {
                JsonMapper.listFromJson(recentSearchJson, typeDescriptor)
            } else {
                mutableListOf()
            }

        if (currentSearches.isNotEmpty()) {
            when {
                currentSearches.contains(formattedQuery) -> {
                    currentSearches.remove(formattedQuery)
                }

                currentSearches.size == 5 -> {
                    currentSearches.removeAt(4)
                }

                else -> Unit
            }
        }

        currentSearches.add(0, formattedQuery)

        // apply writes the preference asynchronously.
        pref.edit().run {
            putString(
                "recent_search_suggestions",
                JsonMapper.toJson(currentSearches)
            )
            apply()
        }
        // Posting EmptyState lets observers of SearchAnalytics.state refresh after the list
        // changes.
        SearchAnalytics.state.post(SearchAnalytics.SearchState.EmptyState())
    }

    /**
     * Writes a page's rows to both the page list and the live adapter, if one exists.
     */
    private fun setTabItems(tabIndex: Int, items: List<SearchListItem>) {
        resultsAdapter.getPageItems()[tabIndex] = items
        resultsAdapter.getAdapterAt(tabIndex)?.replaceItems(items)
    }

    /**
     * Loads the social tab once per result set from a full-text search, grouping rows by list name
     * and then by category title, showing three rows per title followed by a more-row.
     */
    private fun loadSocialResults(tabIndex: Int) {
        val queryStr = searchInput.getText()?.trim()?.toString() ?: return
        // Returns after an earlier successful load until resetResults or a failure sets the flag
        // again.
        if (!allowSocialSearch) {
            return
        }
        // A LoadingItem fills the tab while the request runs.
        setTabItems(tabIndex, listOf(LoadingItem()))
        val startTime = System.currentTimeMillis()
        val searchTrace = startSearchTrace()
        FlipboardManager.instance.flapClient.searchFullText(queryStr)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { items ->
                socialResultsMap.clear()
                var resultCount = 0
                val listWithHeaders = mutableListOf<SearchListItem>()
                // Rows from one excluded service and rows without titles are dropped; sorting by
                // categoryListWeight before groupBy makes the heaviest list come first, because
                // groupBy keeps the order in which keys first appear.
                val groupItems = items.filterNot {
                    it.service == "flipboard" || it.title.isNullOrEmpty()
                }
                    .sortedByDescending { it.categoryListWeight }
                    .groupBy { it.categoryList.orEmpty() }

                groupItems.forEach { (group, categories) ->
                    listWithHeaders.add(HeaderItem(group, true))
                    // Inside a list, rows are sorted by categoryWeight and grouped by category
                    // title, each row wrapped as a SearchResultRow.
                    val categoryListItems = categories.sortedByDescending { it.categoryWeight }
                        .groupBy { it.categoryTitle.orEmpty() }
                        .mapValues { entry ->
                            entry.value.map {
                                SearchResultRow(it)
                            }
                        }
                    // Every title's full row list is saved so that seeMoreSocial can reveal the
                    // rest later; titles repeated across lists keep the last one.
                    socialResultsMap.putAll(categoryListItems)
                    categoryListItems.forEach { (categoryName, items) ->
                        listWithHeaders.add(HeaderItem(categoryName, false))
                        // Example: a title with 5 rows shows 3, then a more-row whose text is
                        // formatted with 2; resultCount counts the 3 rows plus the more-row.
                        val itemDisplayed = items.take(3)
                        listWithHeaders.addAll(itemDisplayed)
                        resultCount += itemDisplayed.size
                        val itemToBeExpanded = items.size
                        if (itemToBeExpanded > 3) {
                            val moreItemCount = itemToBeExpanded - 3
                            val more =
                                StringFormatter.format(
                                    activity.resources.getString(R.string.search_more_header),
                                    moreItemCount
                                )
                            // The cast holds because every row in these lists was built as a
                            // SearchResultRow just above; the first row's service is attached to
                            // the more-row.
                            val service = (items.first() as SearchResultRow).searchResultItem.service
                            listWithHeaders.add(
                                MoreResultsItem(
                                    "social",
                                    more,
                                    categoryName,
                                    true,
                                    service
                                )
                            )
                            resultCount++
                        }
                    }
                }

                // When every row was filtered out, an ErrorItem is shown instead of an empty tab.
                if (listWithHeaders.isEmpty()) {
                    setTabItems(tabIndex, listOf(ErrorItem()))
                } else {
                    setTabItems(tabIndex, listWithHeaders)
                }

                // Set only after success, so a failure leaves the tab free to retry on the next
                // selection.
                allowSocialSearch = false
                val duration = System.currentTimeMillis() - startTime
                SearchAnalytics.trackReceive(
                    getQueryText(),
                    lastSearchQuery,
                    resultCount,
                    "third_party_search",
                    0,
                    "main_search",
                    duration,
                    1,
                    searchTrace
                )
            }
            .doOnError {
                showSearchError()
                allowSocialSearch = true
                setTabItems(tabIndex, listOf(ErrorItem()))
                val duration = System.currentTimeMillis() - startTime
                SearchAnalytics.trackReceive(
                    getQueryText(),
                    lastSearchQuery,
                    0,
                    "third_party_search",
                    0,
                    "main_search",
                    duration,
                    0,
                    searchTrace
                )
            }
            .doFinally { SearchAnalytics.state.post(SearchAnalytics.SearchState.IdleState()) }
            .subscribe(SocialResultSubscriber())
    }

    /**
     * Loads the story tab from the section named by sectionId by subscribing to its item events
     * and then starting an update; each middle marker or error publishes everything collected
     * since the last beginning marker.
     */
    private fun loadSectionResults(tabIndex: Int) {
        // Nothing happens until displaySearchResults has recorded a story section.
        val id = sectionId ?: return
        if (!allowSectionSearch) {
            return
        }
        val section = FlipboardManager.instance.currentUser.getOrCreateSection(id)
        // Kept so that reachEndOfList can ask the same section for more.
        currentSection = section
        setTabItems(tabIndex, listOf(LoadingItem()))
        // Collects valid PostItem rows across events; BeginningMarker clears it, so each publish
        // passes the full list collected since then.
        val items = mutableListOf<PostItem<FeedItem>>()
        val searchTrace = startSearchTrace()

        // Only beginning, item, middle-marker and error events get through; the stream is passed
        // through bindToView with the pager.
        val events = section.itemEventBus.observable
            .bindToView(searchResultViewPager)
            .filter { event ->
                event is Section.SectionItemEvent.BeginningMarker ||
                    event is Section.SectionItemEvent.ItemLoaded ||
                    event is Section.SectionItemEvent.MiddleMarker ||
                    event is Section.SectionItemEvent.Error
            }
        searchDisposable = events
            .observeOnMainThread()
            .subscribe { event ->
                when (event) {
                    is Section.SectionItemEvent.BeginningMarker -> items.clear()
                    is Section.SectionItemEvent.ItemLoaded -> {
                        // Items that do not convert to a PostItem are skipped.
                        val validItem = event.item.toValidItem()
                        if (validItem is PostItem<FeedItem>) {
                            items.add(validItem)
                        }
                    }

                    is Section.SectionItemEvent.MiddleMarker, is Section.SectionItemEvent.Error -> {
                        // Updates items to show to UI
                        val updatedItems =
                            if (resultsAdapter.getPageItems()[tabIndex]
                                    .getOrNull(0) is LoadingItem && items.isEmpty()
                            ) {
                                // A tab still showing only its LoadingItem with nothing collected
                                // shows an ErrorItem instead.
                                listOf(ErrorItem())
                            } else {
                                items.map { SectionPostItem(section, it) }
                            }

                        // The insert position is the tab's last index, the LoadingItem or the
                        // PlaceholderItem that reachEndOfList appended.
                        updateTabItems(
                            updatedItems,
                            tabIndex,
                            resultsAdapter.getPageItems()[tabIndex].size - 1
                        )

                        // Allow another search when loading failed without any items
                        val didFail = event is Section.SectionItemEvent.Error
                        // Another load is allowed only when the load failed and produced nothing;
                        // any success, or a failure after some items arrived, blocks reloading for
                        // this result set.
                        allowSectionSearch = didFail && items.isEmpty()

                        val duration = System.currentTimeMillis() - sectionLoadStartTime
                        // Events flagged loadMore are measured with the trace from reachEndOfList
                        // and reported as article load-more requests.
                        val trace = if (event.loadMore) loadMoreTrace else searchTrace

                        SearchAnalytics.trackReceive(
                            getQueryText(),
                            lastSearchQuery,
                            items.size,
                            if (event.loadMore) "more_article_request" else "article_search",
                            0,
                            "main_search",
                            duration,
                            if (didFail) 0 else 1,
                            trace
                        )
                    }
                }
            }

        // The subscription exists before the update starts, so the load's events reach it.
        FeedUpdater.updateFeed(section, false, false)
        sectionLoadStartTime = System.currentTimeMillis()
    }

    /**
     * Fetches the next page of story results when the list end is reached, but only while the
     * story tab is showing and the section is not exhausted.
     */
    private fun reachEndOfList() {
        val section = currentSection ?: return
        val tabIndex = resultsAdapter.getPositionForTab("story")
        if (searchResultViewPager.currentItem != tabIndex || section.isExhausted) {
            return
        }

        // The adapter appends a PlaceholderItem and its returned list is stored as the page list,
        // which gives loadSectionResults the last index to insert at.
        resultsAdapter.getAdapterAt(tabIndex)?.addItems(listOf(PlaceholderItem()))?.let {
            resultsAdapter.getPageItems()[tabIndex] = it
        }
        FeedUpdater.loadMore(section, false)
        sectionLoadStartTime = System.currentTimeMillis()
        // Start time and trace are reset for this page, and the handler in loadSectionResults uses
        // them when the load-more event arrives.
        loadMoreTrace = startSearchTrace()
    }
}
