/*
 * Builds the board picker view, which is a search field over a list of boards. The list mixes
 * recommended and editorial boards the user does not already have and ends with a custom-board
 * row. While the input holds text, the list switches to topic search results. Construction
 * inflates the layout, starts loading boards and wires listeners; loading combines the current
 * user's recommended boards with their favorites, and buildBoardList stores the result as
 * currentTopics. Typing is debounced and routed through searchTextChanged, where empty text
 * restores currentTopics and other text runs a search whose results replace the list via
 * showBoards. A host drives onScrollProgress with a value from 0 to 1 to fade the mask, input,
 * bottom line and search icon, and while the view is attached a back press clears an active
 * search.
 */
package flipboard.gui.board

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import app.util.DimensionUtils
import app.util.getThemeData
import app.util.hideKeyboard
import app.util.lerp
import app.util.observeOnMainThread
import app.util.showKeyboard
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.io.SectionFavorites
import flipboard.io.SectionPermissions
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.SecondaryUserSession as RecommendedBoardsChanged
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import app.experiments.SearchMoreTopicsOverride
import rx.ResultSubscriber
import app.feed.FirstLaunchTracker
import app.feed.TextSpanUtils
import app.util.bindTo
import app.R
import io.reactivex.rxjava3.core.Observable
import java.util.Locale
import java.util.concurrent.TimeUnit
import com.jakewharton.rxbinding4.widget.textChanges

/**
 * onBoardSelected receives every tapped board except the custom row in a topic locale; when it is
 * null, taps only hide the keyboard.
 */
class BoardCreator(private val activity: BaseActivity, private val onBoardSelected: ((TopicInfo) -> Unit)?) {

    /**
     * Inflated without a parent, so the host must add contentView to its own hierarchy; every
     * other view field is looked up inside it.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val mask: View = contentView.findViewById(R.id.board_creator_mask)
    private val searchIcon: FLChameleonImageView = contentView.findViewById(R.id.board_creator_search_icon)
    private val searchInput: FLSearchEditText = contentView.findViewById(R.id.board_creator_input)
    private val bottomLine: View = contentView.findViewById(R.id.board_creator_bottom_line)
    private val boardsList: BoardsRecyclerView = contentView.findViewById(R.id.board_creator_boards_list)
    private val loadingIndicator: View = contentView.findViewById(R.id.board_creator_loading_indicator)
    private val loadingFailedViewStub: ViewStub = contentView.findViewById(R.id.board_creator_loading_failed_viewstub)
    /**
     * Stays null until the first load failure inflates the stub, so hide() calls before that do
     * nothing.
     */
    private var loadingFailedHelper: LoadingFailedViewHolder? = null

    private val recommendedHeader by contentView.bindString(R.string.recommended_section_label)
    private val editorialHeader by contentView.bindString(R.string.editorial_section_label)
    private val searchHeader by contentView.bindString(R.string.search_title)
    private val loggedInCustomLabel by contentView.bindString(R.string.custom)
    private val loggedOutCustomLabel by contentView.bindString(R.string.suggest_ideas)
    private val iconColor by contentView.bindColor(R.color.navigator_search_icon)
    private val accentColor = activity.getThemeData(R.attr.accent)

    /**
     * Reflects whether the input held any text after the latest change; onSearchIconClick reads it
     * to choose between clearing and focusing.
     */
    private var hasText = false
    /**
     * Progress from the previous onScrollProgress call, compared against 0.999 to decide whether
     * to hide the keyboard.
     */
    private var lastScrollOffset = 0.0f
    private var recommendedBoards: RecommendedBoards? = null
    /**
     * The default list built by buildBoardList; showBoards compares against this exact instance to
     * set isDefaultList.
     */
    private var currentTopics: List<TopicInfo> = emptyList()
    /**
     * False while a list other than currentTopics is shown, which is when a back press clears the
     * search.
     */
    private var isDefaultList = true

    /**
     * Shown in place of any empty list; created lazily once and then reused.
     */
    private val noResultsList: List<BoardsRecyclerView.CustomBoardInfo> by lazy {
        listOf(BoardsRecyclerView.CustomBoardInfo(activity.getString(R.string.no_results), R.attr.brand_red))
    }

    /**
     * Read once at construction, whereas the click handler and the custom-row label ask
     * isTopicLocale each time they run.
     */
    private val isLoggedOut = !FlipboardManager.instance.isTopicLocale()

    private val backPressListener = FlipboardActivity.BackPressListener {
        clearSearchIfNotSearching()
    }

    /**
     * Progress thresholds for onScrollProgress: the mask fades out over 0 to 0.2, the bottom line
     * fades in over 0.75 to 1, and the search icon fades in over 0.9 to 1.
     */
    private val maskFadeEnd = 0.2f
    private val searchIconFadeStart = 0.9f
    private val bottomLineFadeStart = 0.75f

    /**
     * The ratio of the search text size after shrinking to its size before, and the horizontal gap
     * that shrinking leaves beside an icon-sized slot; both are fixed in init.
     */
    val searchTextScale: Float
    val searchIconOffset: Float

    init {
        // Kick off the process of loading boards
        loadBoards()

        // In a topic locale, the custom row focuses the input and opens the keyboard so the user
        // can type a topic. Any other tap, including the custom row outside a topic locale, hides
        // the keyboard and hands the board to onBoardSelected.
        boardsList.onBoardClick = {
            val inputMgr = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (it is BoardsRecyclerView.CustomBoardInfo && FlipboardManager.instance.isTopicLocale()) {
                // Show keyboard
                searchInput.requestFocus()
                inputMgr.showSoftInput(searchInput, 0)
            } else {
                // Hide keyboard
                inputMgr.hideSoftInputFromWindow(contentView.windowToken, 0)

                // Notify that a board was selected
                onBoardSelected?.invoke(it)
            }
        }
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Tracked so the keyboard is hidden once when a scroll starts from rest, not on later
            // changes such as dragging into settling.
            private var lastState = RecyclerView.SCROLL_STATE_IDLE
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    hideKeyboard(boardsList)
                }
                lastState = newState
            }
        })

        // The search input is enabled only when the user is not logged out.
        searchInput.isEnabled = !isLoggedOut
        // The hint color follows the same logged-out test that disables the input.
        searchInput.setHintTextColor(activity.getThemeData(if (isLoggedOut) R.attr.light else R.attr.dark))

        // The experiment override takes precedence over both the logged-in and the logged-out
        // hints.
        val searchHintResId = when {
            SearchMoreTopicsOverride.instance.isMoreTopicsAltEnabled() -> R.string.search_boards_more_topics_alt_hint
            isLoggedOut -> R.string.search_boards_placeholder_signup
            else -> R.string.search_boards_placeholder_signin
        }

        // Show all-caps search hint
        searchInput.hint = activity.getString(searchHintResId).uppercase(Locale.ROOT)
        // Typed text is uppercased to match the uppercased hint.
        searchInput.filters = arrayOf(InputFilter.AllCaps())

        // Each change waits for 250 ms of quiet, then switchMap drops the previous search stream,
        // so only the latest query's results reach showBoards. searchTextChanged runs on the main
        // thread because it may call showBoards directly.
        searchInput.textChanges()
                .debounce(250L, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .switchMap { searchTextChanged(it) }
                .subscribe(ResultSubscriber())
        // Runs on every change without the debounce, so the icon swaps between search and clear
        // immediately.
        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                if (editable == null || editable.isEmpty()) {
                    hasText = false
                    searchIcon.setImageResource(R.drawable.search_icon)
                    searchIcon.setDefaultColor(iconColor)
                } else {
                    hasText = true
                    searchIcon.setImageResource(R.drawable.clear_icon)
                    searchIcon.setDefaultColor(accentColor)
                }
            }
        })

        // Shrink the search text so that the whole hint fits.
        val res = activity.resources
        val iconSize = res.getDimensionPixelSize(R.dimen.navigator_icon_size)
        // The width the hint may use. When logged out there is no icon button, so only one icon
        // size is subtracted; otherwise regular spacing is subtracted as well.
        val maxwidth = if (isLoggedOut) {
            searchIcon.visibility = View.GONE
            DimensionUtils.screenWidth() - iconSize
        } else {
            searchIcon.setOnClickListener { onSearchIconClick(it) }
            DimensionUtils.screenWidth() - iconSize - res.getDimensionPixelSize(R.dimen.regular_spacing)
        }

        // Captured before shrinking so the ratio below reflects whatever shrinkTextToFit changed.
        val defaultTextSize = searchInput.textSize
        val searchStringDefaultSize = res.getDimensionPixelSize(R.dimen.dq_title_default_size)
        TextSpanUtils.shrinkTextToFit(searchInput, searchInput.hint.toString(), maxwidth,
                searchStringDefaultSize, DimensionUtils.displayMetrics.density)
        // Example: a 40 px text shrunk to 30 px gives a scale of 0.75, and with a 48 px icon the
        // offset is 48 × 0.25 = 12 px.
        searchTextScale = searchInput.textSize / defaultTextSize
        searchIconOffset = iconSize * (1f - searchTextScale)

        // Apply the initial scroll progress
        onScrollProgress(0f)

        // Monitor section favorite changes
        SectionPermissions.eventBus.events()
                .bindTo(contentView)
                .observeOnMainThread()
                .doOnNext { onSectionChanged(it) }
                .subscribe(ResultSubscriber())

        // While attached, reload boards on recommended boards changes and on manager events
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // The back press listener and both bus subscriptions are set up on every attach; only
            // the listener is removed on detach.
            override fun onViewAttachedToWindow(v: View) {
                activity.addBackPressListener(backPressListener)

                // A recommended-boards event or a locale change restarts loadBoards, which
                // rebuilds currentTopics and clears the input.
                UserManager.bus.events()
                        .filter { it is RecommendedBoardsChanged }
                        .map { it as RecommendedBoardsChanged }
                        .bindTo(contentView)
                        .observeOnMainThread()
                        .doOnNext { loadBoards() }
                        .subscribe()
                FlipboardManager.instance.getLocaleChangeEvents()
                        .events()
                        .bindTo(contentView)
                        .observeOnMainThread()
                        .doOnNext { loadBoards() }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.removeBackPressListener(backPressListener)
            }
        })
    }

    /**
     * Fetches favorites so search results can exclude boards the user already has, then shows the
     * built list on the main thread. It also emits the list, so switchMap can replace it with a
     * newer query's stream.
     */
    private fun searchBoards(query: String, searchResults: List<SearchResultCategory>) = SectionPermissions.getFavorites()
            .map { buildSearchResults(searchResults, query, it) }
            .observeOnMainThread()
            .doOnNext { showSearchResults(it) }

    /**
     * Only the first result category is used; with no category the list is empty, and showBoards
     * turns that into the no-results row. Example for query ART with results ARTS, ARTIFICIAL,
     * DESIGN, ARTISTS: the first two are added as direct matches and a search header goes before
     * DESIGN. DESIGN and ARTISTS are then both flagged as related, because the header flag never
     * resets.
     */
    private fun buildSearchResults(searchResults: List<SearchResultCategory>, query: String, favorites: SectionFavorites): ArrayList<TopicInfo> {
        val curatedTopics = favorites.sections
        val topicInfoList = ArrayList<TopicInfo>()
        val allSections = curatedTopics + FlipboardManager.instance.currentUser.sections
        val titles = allSections.mapNotNull { it.displayTitle }
        val topics = searchResults.firstOrNull()?.searchResultItems ?: return topicInfoList
        var hasAddedSearchHeader = false
        // Drops results whose title already appears among favorites or the user's sections, and
        // any result whose feed type is not a topic.
        topics.filterNot { titles.contains(it.title) || it.feedType != SearchResultItem.FEED_TYPE_TOPIC }.forEach {
            val title = it.title
            // A null title never triggers the header.
            if (!hasAddedSearchHeader && title != null && !title.startsWith(query, ignoreCase = true)) {
                topicInfoList += BoardsRecyclerView.HeaderInfo(searchHeader, isRelatedResult = true)
                hasAddedSearchHeader = true
            }
            val topicInfo = BoardsRecyclerView.SearchResultTopicInfo(hasAddedSearchHeader)
            topicInfo.feedType = "topic"
            topicInfo.remoteid = it.remoteid as String
            topicInfo.title = it.title
            topicInfo.customizationType = it.customizationType
            topicInfoList += topicInfo
        }
        return topicInfoList
    }

    private fun showSearchResults(list: ArrayList<TopicInfo>) {
        showBoards(list)
    }

    /**
     * Ends the failed search with no items, so the outer text subscription keeps running and the
     * previously shown list stays in place.
     */
    private fun emptySearchOnError(it: Throwable): Observable<ArrayList<TopicInfo>> = Observable.empty()

    /**
     * Each call starts a new request. The local userFavorites is filled by the favorites step
     * before map forwards the boards, so onBoardsLoaded sees the favorites fetched for that same
     * load.
     */
    private fun loadBoards() {
        // Show 'loading board' indicator and hide error indicator
        loadingIndicator.visibility = View.VISIBLE
        loadingFailedHelper?.hide()

        var userFavorites: Collection<Section> = emptyList()

        // Load recommended boards...
        FlipboardManager.instance.currentUser.recommendedBoards
                .flatMap { boards ->
                    SectionPermissions.getFavorites()
                            .doOnNext { userFavorites = it.favoriteSections }
                            .map { boards }
                }
                .observeOnMainThread()
                .doOnNext { onBoardsLoaded(it, userFavorites) }
                .doOnComplete { onBoardsLoadFinished() }
                .doOnError { onBoardsLoadFailed(it) }
                .subscribe(ResultSubscriber())
    }

    /**
     * Favorites and the user's own sections together form the set of titles hidden from the list.
     */
    private fun onBoardsLoaded(boards: RecommendedBoards, favorites: Collection<Section>) {
        recommendedBoards = boards
        buildBoardList(favorites + FlipboardManager.instance.currentUser.sections)
    }

    private fun onBoardsLoadFinished() {
        loadingIndicator.visibility = View.GONE
        loadingFailedHelper?.hide()
    }

    /**
     * The failure view is inflated only once; its action retries the whole load.
     */
    private fun onBoardsLoadFailed(e: Throwable) {
        loadingIndicator.visibility = View.GONE

        if (loadingFailedHelper == null) {
            val stub = loadingFailedViewStub.inflate()
            loadingFailedHelper = LoadingFailedViewHolder(stub, onActionClick = { loadBoards() })
        }
        loadingFailedHelper?.show()
    }

    /**
     * Order: recommended boards under their header (signed in only), then editorial boards, then
     * the custom row, which is always last. The editorial header appears only when something
     * precedes it. Example: no recommended boards and three editorial ones give three editorial
     * rows with no header, followed by the custom row.
     */
    private fun buildBoardList(userBoards: List<Section>) {
        val userGroupBoards = userBoards.mapNotNull { it.displayTitle }
        val allBoards = ArrayList<TopicInfo>()

        if (!isLoggedOut) {
            // Add recommended boards to the list that are not already in the user's boards.
            val list = recommendedBoards?.recommendedResults?.filterNot { userGroupBoards.contains(it.title) } ?: emptyList()
            if (list.isNotEmpty()) {
                allBoards += BoardsRecyclerView.HeaderInfo(recommendedHeader)
                allBoards.addAll(list)
            }
        }

        // Add editorial boards that are not already in the user's boards.
        val list = recommendedBoards?.editorialResults?.filterNot { userGroupBoards.contains(it.title) } ?: emptyList()
        if (list.isNotEmpty()) {
            if (allBoards.isNotEmpty()) {
                allBoards += BoardsRecyclerView.HeaderInfo(editorialHeader)
            }
            allBoards.addAll(list)
        }

        // Add label for creating a custom board
        allBoards.add(BoardsRecyclerView.CustomBoardInfo(
                if (FlipboardManager.instance.isTopicLocale()) loggedInCustomLabel else loggedOutCustomLabel))

        // Show the applicable boards...
        currentTopics = allBoards
        // careful about order below, as setText will trigger searchTextChanged to set boards
        searchInput.setText(null)
        // Shows the new list at once; the cleared text also reaches searchTextChanged after the
        // debounce, which shows currentTopics again.
        showBoards(currentTopics)
    }

    // If something other than the current boards is shown, clears the search input.
    // Returns true if the input was cleared, false otherwise.
    private fun clearSearchIfNotSearching(): Boolean {
        // Clearing the text takes the debounced path back to currentTopics, so the default list
        // returns about 250 ms later.
        return if (!isDefaultList) {
            searchInput.setText(null)
            true
        } else {
            false
        }
    }

    /**
     * The text is trimmed, so whitespace-only input counts as empty and restores the default list
     * immediately.
     */
    private fun searchTextChanged(sequence: CharSequence): Observable<ArrayList<TopicInfo>> {
        // If length is 0, then show the list of current boards rather than any results.
        val text = sequence.toString().trim()
        return if (text.isNotEmpty()) {
            // A failed search emits nothing instead of propagating the error.
            FlipboardManager.instance.flapClient.search(text, "vertical")
                    .flatMap { searchBoards(text, it) }
                    .onErrorResumeNext { e: Throwable ->
                        emptySearchOnError(e)
                    }
        } else {
            showBoards(currentTopics)
            Observable.empty()
        }
    }

    /**
     * If icon is the search icon (i.e. no search text), open the keyboard.
     *
     * If icon is a clear icon (i.e. has search text), clear the search text.
     */
    private fun onSearchIconClick(view: View) {
        if (hasText) {
            searchInput.setText(null)
        } else {
            searchInput.requestFocus()
            showKeyboard(searchInput)
        }
    }

    /**
     * Only Changed events trigger a rebuild, and they pass just the favorite sections, without the
     * user's own sections that onBoardsLoaded adds.
     */
    private fun onSectionChanged(event: SectionPermissions.Event) {
        if (event is SectionPermissions.Event.Changed) {
            buildBoardList(event.state.favoriteSections)
        }
    }

    fun trackEnter() {
        FirstLaunchTracker.createEvent(UsageEvent.EventAction.enter).submit()
    }

    /**
     * Expects y in 0..1. At 0 the mask is fully opaque and the input, bottom line and icon are
     * hidden, which is the state init applies.
     */
    fun onScrollProgress(y: Float) {
        // Show mask view?
        if (y <= maskFadeEnd) {
            // Example: y = 0.1 gives alpha (0.2 - 0.1) / 0.2 = 0.5.
            mask.alpha = (maskFadeEnd - y) / maskFadeEnd
            mask.visibility = View.VISIBLE
        } else {
            mask.visibility = View.INVISIBLE
        }
        // Show search input?
        if (y >= 0.999f) {
            searchInput.visibility = View.VISIBLE
        } else {
            // hideKeyboard runs here only when the previous progress was also under 0.999.
            searchInput.visibility = View.INVISIBLE
            // Hide keyboard if(/when) input is no longer showing
            if (lastScrollOffset < 0.999f) {
                hideKeyboard(searchInput)
            }
        }
        lastScrollOffset = y

        // Show bottom line?
        if (y >= bottomLineFadeStart) {
            // Example: y = 0.875 gives alpha (0.875 - 0.75) / 0.25 = 0.5.
            bottomLine.alpha = (y - bottomLineFadeStart) / (1f - bottomLineFadeStart)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }

        // Show search icon button?
        if (searchIcon.visibility != View.GONE) {
            if (y >= searchIconFadeStart) {
                // Example: y = 0.95 gives progress 0.5, so the icon is at half alpha; progress is
                // passed to lerp with the icon's measured width and 0 to set its translation.
                val progress = (y - searchIconFadeStart) / (1f - searchIconFadeStart)
                searchIcon.translationX = lerp(progress, searchIcon.measuredWidth.toFloat(), 0f)
                searchIcon.alpha = progress
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    fun showBoards(topics: List<TopicInfo>) {
        // The comparison is by identity, so a search result list with equal content still counts
        // as non-default.
        isDefaultList = topics === currentTopics
        boardsList.setBoards(if (topics.isEmpty()) {
            noResultsList
        } else {
            topics
        })
        // Every list change scrolls back to the top.
        boardsList.smoothScrollToPosition(0)
    }
}

/** The search categories of one result type ("vertical": boards). */
private fun FlapClient.search(searchQuery: String, searchType: String) = searchSeeMore(searchQuery, searchType)

/** [View.showKeyboard] as a plain function. */
private fun showKeyboard(view: View) = view.showKeyboard()
