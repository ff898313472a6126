/*
 * Builds and drives a bottom-sheet editor where the user picks which topics, and for boards also
 * magazines, belong to a section. The constructor inflates the layout, wires search, tabs and
 * buttons, and starts loading: a board reads the user's followed sections plus remote
 * recommendations, while any other section fetches its existing board and then its customize
 * groups. currentTopics holds the starting set and selectedTopics follows the picker, and their
 * set difference drives the Done button, the discard prompt and the save. Saving either follows
 * and unfollows sections locally or calls the boards API, then waits for a user sync before
 * reporting and dismissing the sheet. The companion show() creates the presenter and places its
 * view in the activity's sheet.
 */
package flipboard.gui.board

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.flipboard.bottomsheet.BottomSheetLayout
import com.google.android.material.tabs.TabLayout

import tracking.UsageTracker as SectionUsageTracker

import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.DialogHelper
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.SwipeableBottomSheetDialog
import flipboard.gui.ViewBindings
import flipboard.io.FavoritesManager
import flipboard.model.BoardRanking
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FeedSection
import flipboard.model.Image
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.TocSection
import flipboard.service.BoardRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent

import helpers.DialogExtensions
import helpers.LifecycleExtensions
import app.feed.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import rx.ResultSubscriber

import app.util.AndroidUtils
import app.util.DimensionUtils
import app.util.StringFormatter

import java.util.concurrent.TimeUnit
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Observable
import com.jakewharton.rxbinding4.widget.textChanges

/**
 * Presents the bottom sheet that lets the user pick the topics of a section or board.
 */
class BoardCustomizePresenter(
    private val section: Section,
    val flipboardActivity: BaseActivity,
    parentBottomSheet: BottomSheetLayout,
    private val navMethod: UsageEvent.MethodEventData?,
    private val navFrom: String,
    positiveButtonStringResId: Int,
    negativeButtonStringResId: Int,
    notifyDismissed: (isSectionUpdated: Boolean) -> Unit
) {
    // UI Components
    val contentView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.board_customize, parentBottomSheet, false)
    private val topicPicker = contentView.findViewById<TopicPickerCloud>(R.id.topic_customize_picker)
    private val titleView = contentView.findViewById<TextView>(R.id.topic_customize_title)
    private val subtitleView = contentView.findViewById<TextView>(R.id.topic_customize_subtitle)
    private val searchBar = contentView.findViewById<FLSearchEditText>(R.id.topic_customize_search_bar)
    private val searchIcon = contentView.findViewById<View>(R.id.topic_customize_search_icon)
    private val searchWrapper = contentView.findViewById<LinearLayout>(R.id.topic_customize_search_wrapper)
    private val navigationButton = contentView.findViewById<View>(R.id.topic_customize_nav_back_button)
    private val buttonsContainer = contentView.findViewById<View>(R.id.topic_customize_buttons_container)
    private val cancelButton = contentView.findViewById<TextView>(R.id.topic_customize_cancel)
    private val doneButton = contentView.findViewById<IconButton>(R.id.topic_customize_done)
    private val maestraButton = contentView.findViewById<ImageButton>(R.id.customize_maestra)
    private val followingTabLayout = contentView.findViewById<TabLayout>(R.id.topic_customize_tab_layout)
    /**
     * Width of one tile in the three-across layout; configure() below subtracts three of these
     * from the usable picker width.
     */
    private val tileWidth by ViewBindings.bindDimen(contentView, R.dimen.topic_tile_width_threeup)

    // State Management
    private var currentTopics: Set<TopicInfo> = emptySet()
    /**
     * Working selection reported by the picker; getTopicChanges compares it with currentTopics
     * (the starting set), so each loader sets both to the same value to keep Done disabled until
     * the user edits.
     */
    var selectedTopics: Set<TopicInfo> = emptySet()
    /**
     * Set only when onBoardsLoaded finds a matching board; while it is null, a save creates a new
     * board instead of updating one.
     */
    private var boardId: String? = null
    /**
     * Topics as last loaded or saved; reported as target_id by submitEditEvent and searched by
     * magazine refreshes to reuse the TopicInfo already on screen.
     */
    private var subsections: List<TopicInfo> = emptyList()
    /**
     * Root topic of the matched board, or the section's own remoteId when none matched; it is
     * filtered out of every list the picker shows and appended to a new board's topics.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Becomes true only when a board save returns a section; while false, the dismiss listener
     * submits the edit event itself with success 0.
     */
    private var sectionLoaded = false
    /**
     * Reported to the dismiss callback; only onBoardSaved sets it, and only when no board existed
     * before the save.
     */
    private var boardCreated = false
    private val topicTitle = section.title ?: flipboardActivity.getString(R.string.placeholder_title)
    /**
     * Stays -1 until a board is loaded; it is sent with board updates and with debug exclusion
     * edits.
     */
    private var boardVersion = -1
    /**
     * Holds the magazine feed-update stream so dismissing the sheet can dispose it.
     */
    private var subscription: Disposable? = null
    /**
     * Remote ids already sent for a feed refresh, so the fallback pass in updateMagazineFeeds does
     * not request the same magazine twice.
     */
    private val followedSectionIds = mutableListOf<String>()

    init {
        val personalizeFormatString = flipboardActivity.getString(R.string.tune_board_title_format)
        val topicTitleArg = if (section.isBoard) topicTitle else "" + topicTitle
        val spannable = SpannableString.valueOf(StringFormatter.format(personalizeFormatString, topicTitleArg))
        val titleStart = personalizeFormatString.indexOf("")
        spannable.setSpan(
            ForegroundColorSpan(AndroidUtils.getColorCompat(flipboardActivity, R.color.gray_c)),
            titleStart,
            titleStart + topicTitleArg.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The span paints the topic-name part of the formatted title with the gray_c colour.
        titleView.text = spannable

        // Boards get a fixed subtitle; other sections get one formatted with the topic title.
        subtitleView.text = if (section.isBoard) {
            flipboardActivity.getString(R.string.subtitle_create_board)
        } else {
            flipboardActivity.getString(R.string.subtitle_topic_select_fmt, topicTitle)
        }

        // Usable width is screen width minus the picker's side padding; for example a 1080 px
        // screen with 24 px per side gives 1032, and with 320 px tiles the first configure
        // argument is 1032 - 960 = 72.
        val pickerWidth = DimensionUtils.getScreenWidth(flipboardActivity) -
                topicPicker.paddingLeft - topicPicker.paddingRight

        topicPicker.configure(
            pickerWidth - tileWidth * 3,
            pickerWidth,
            R.layout.board_suggested_topic_header,
            R.layout.search_topic_title_header,
            if (section.isBoard) R.string.search_results_topics else R.string.search_results,
            R.string.search_results_magazines,
            section.isBoard
        )

        // Tabs start hidden, and only the board branch below shows them.
        followingTabLayout.visibility = View.GONE
        if (section.isBoard) {
            (searchWrapper.layoutParams as LinearLayout.LayoutParams).apply {
                bottomMargin = 0
                searchWrapper.layoutParams = this
            }
            val followingTab = followingTabLayout.newTab().apply { setText(flipboardActivity.getText(R.string.yours_topics)) }
            val recommendedTab = followingTabLayout.newTab().apply { setText(flipboardActivity.getText(R.string.more_to_follow)) }
            // The recommended tab is added first, so position 0 maps to MORE_TO_FOLLOW_ONLY in the
            // listener below and the followed-topics tab sits at position 1.
            followingTabLayout.addTab(recommendedTab)
            followingTabLayout.addTab(followingTab)
            topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY)
            // Tab 0 is selected before the listener is attached, so the initial selection submits
            // no usage event.
            followingTabLayout.getTabAt(0)?.select()

            // Each tab switch sets the picker's display mode and submits a personalize_for_you
            // enter event whose type matches the chosen tab; a null tab takes the FOLLOWING_ONLY
            // branch.
            followingTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.personalize_for_you)
                    if (tab != null && tab.position == 0) {
                        topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY)
                        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.more_to_follow)
                    } else {
                        topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.FOLLOWING_ONLY)
                        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.following)
                    }
                    event.submit()
                }
                override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
                override fun onTabReselected(tab: TabLayout.Tab?) = Unit
            })
            followingTabLayout.visibility = View.VISIBLE
            // With updateDefaultList false, the user's followed sections become both the starting
            // set and the selection, while recommendations load in parallel.
            updateFollowedItemsInForYou(updateDefaultList = false)
            loadForYouRecommendations()
        } else {
            // Non-board sections fetch their board first; loadBoards then chains loading of the
            // customize groups.
            loadBoards()
        }

        // Both topic sets are still empty at this point, so the diff is empty and Done starts
        // disabled.
        updateDoneButton()

        topicPicker.onSelectedTopicsChangedListener = (object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, added: Boolean) {
                // Picking a quasi topic opens search instead of changing the selection.
                if (topicInfo.isQuasiTopic) {
                    setSearchMode(true)
                    topicPicker.resetTopicPickerList()
                } else {
                    // The selection is replaced wholesale from the picker's map, and then Done is
                    // re-evaluated against currentTopics.
                    selectedTopics = currentSelectedTopics.values.toSet()
                    updateDoneButton()
                }
            }
        })

        // Focusing the search bar enters search mode and expands the sheet fully so results have
        // room.
        searchBar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setSearchMode(true)
                parentBottomSheet.expandSheet()
                topicPicker.resetTopicPickerList()
            }
        }

        // Text changes are debounced by 250 ms; each non-blank query becomes a search whose
        // results are mapped to TopicInfo and pushed to the picker, and a blank query resets the
        // list instead.
        AndroidUtils.observeOnMain(searchBar.textChanges().debounce(250, TimeUnit.MILLISECONDS))
            .flatMap { query ->
                val trimmed = query.toString().trim()
                if (trimmed.isNotEmpty()) {
                    (if (section.isBoard) {
                        // Board search requests the larger of the two display counts, then trims
                        // each category: topics to the topic count and everything else to the
                        // magazine count. For example, counts of 5 topics and 3 magazines request
                        // 5, then keep up to 5 topics and 3 magazines.
                        FlipboardManager.instance.flap.searchForYou(trimmed, maxOf(
                            FlipboardSettings.config.forYouSearchMagazineDisplayCount,
                            FlipboardSettings.config.forYouSearchTopicDisplayCount))
                            .map { categories ->
                                categories.flatMap { category ->
                                    category.searchResultItems
                                        .filter { it.remoteid != rootTopicRemoteId }
                                        .take(if (category.category == SearchResultItem.FEED_TYPE_TOPIC)
                                            FlipboardSettings.config.forYouSearchTopicDisplayCount
                                        else
                                            FlipboardSettings.config.forYouSearchMagazineDisplayCount)
                                        .map { item ->
                                            TopicInfo().apply {
                                                feedType = item.feedType
                                                remoteid = item.remoteid as String
                                                title = item.title
                                                author = item.magazineAuthor
                                                tileImage = Image(url = item.imageURL)
                                            }
                                        }
                                }
                            }.onErrorResumeNext { Observable.empty() }
                    } else {
                        // Non-board search covers topics only, drops the root topic, and shows no
                        // magazine header.
                        AndroidUtils.observeOnMain(FlipboardManager.instance.flap.searchByType(trimmed, "topic"))
                            .map { response ->
                                response.searchResultItems.orEmpty().filter { it.remoteid != rootTopicRemoteId }
                                    .map { item -> TopicInfo().apply { feedType = "topic"; remoteid = item.remoteid as String; title = item.title } }
                            }.onErrorResumeNext { Observable.empty() }
                    }).doOnNext { results ->
                        contentView.post {
                            topicPicker.updateSearchResults(
                                results,
                                flipboardActivity.getString(R.string.search_results_topics),
                                if (section.isBoard) flipboardActivity.getString(R.string.search_results_magazines) else null
                            )
                        }
                    }
                } else {
                    // A blank or whitespace-only query restores the default list and emits
                    // nothing.
                    if (searchBar.isFocused) {
                        topicPicker.resetTopicPickerList()
                    } else {
                        topicPicker.resetTopicPickerList()
                    }
                    Observable.empty()
                }
            }
            .subscribe(ResultSubscriber())

        // Leaves search by clearing the query, hiding the back button, resetting the list and
        // hiding the keyboard; dismissAction runs this same handler on a back press.
        navigationButton.setOnClickListener {
            searchBar.setText("")
            setSearchMode(false)
            topicPicker.resetTopicPickerList()
            contentView.requestFocus()
            AndroidUtils.hideKeyboard(contentView)
        }
        // Button labels come from the caller, with defaults set in show().
        cancelButton.setText(negativeButtonStringResId)
        cancelButton.setOnClickListener { onCancelClicked(parentBottomSheet) }
        doneButton.setText(positiveButtonStringResId)
        doneButton.setOnClickListener { onDoneClicked(parentBottomSheet) }

        // On dismiss the listener reports boardCreated, disposes the magazine feed stream, logs an
        // unsuccessful edit when no save completed, and then removes itself so a later sheet does
        // not run it again.
        parentBottomSheet.addOnSheetDismissedListener(object : com.flipboard.bottomsheet.OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed(boardCreated)
                AndroidUtils.hideKeyboard(parentBottomSheet)
                subscription?.dispose()
                // When sectionLoaded is true, onBoardSaved has already submitted the event with
                // success 1.
                if (!sectionLoaded) submitEditEvent()
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })

        // The extra button appears only when the manager's isMaestraEnabled flag is set, and it
        // opens the board exclusions and ranking dialog.
        if (FlipboardManager.instance.isMaestraEnabled) {
            maestraButton.visibility = View.VISIBLE
            maestraButton.setOnClickListener { loadBoardDebugInfo() }
        } else {
            maestraButton.visibility = View.GONE
        }
    }

    // Back press while searching leaves search mode
    private val dismissAction by lazy {
        // Returning true consumes the back press; setSearchMode registers this listener only while
        // search mode is on.
        FlipboardActivity.BackPressListener {
            navigationButton.performClick()
            true
        }
    }

    /**
     * Fetches only the section's own board when it has a board id, otherwise every board.
     * Customize groups load in doFinally, so they run after either success or failure; after a
     * failure rootTopicRemoteId is still null.
     */
    private fun loadBoards() {
        val boardsRequest = if (section.hasBoard) {
            FlipboardManager.instance.flap.getBoardsForSection(section)
        } else {
            FlipboardManager.instance.flap.getAllBoards()
        }
        AndroidUtils.observeOnMain(AndroidUtils.subscribeOnIO(boardsRequest))
            .doOnNext { response -> onBoardsLoaded(response) }
            .doFinally { loadCustomizeGroups() }
            .subscribe(ResultSubscriber())
    }

    /**
     * Picks the board whose root topic matches this section and shows its topics.
     */
    private fun onBoardsLoaded(response: BoardsResponse) {
        // The list is scanned from the end, so the last board whose root matches wins; the
        // section's meta.rootTopic is compared first, with remoteId as the fallback.
        val board = response.results.asReversed().firstOrNull {
            val rootId = it.rootTopic?.remoteid
            rootId != null && Section.remoteIdsMatch(rootId, section.meta.rootTopic ?: section.remoteId)
        }
        if (board != null) {
            boardId = board.boardId
            // Every existing subsection is marked selected so the board's topics show as picked
            // and the starting and selected sets begin equal.
            board.subsections.forEach { it.isSelected = true }
            subsections = board.subsections
            rootTopicRemoteId = board.rootTopic?.remoteid
            topicPicker.updateTopics(board.subsections.filter { it.remoteid != rootTopicRemoteId }, emptyList())
            currentTopics = board.subsections.toSet()
            selectedTopics = currentTopics
            boardVersion = board.version
        } else {
            // With no matching board, the section's own id stands in as the root for customize
            // groups and for creating a board.
            rootTopicRemoteId = section.remoteId
        }
    }

    /**
     * Loads suggested topic groups for the root topic and adds each one to the picker as its own
     * section.
     */
    private fun loadCustomizeGroups() {
        var useSingleHeader = false
        // The flatMap sets useSingleHeader before any group is emitted. A single group is headed
        // "topics about" plus the topic title; with two or more groups, each uses its own title,
        // falling back to that same text when the title is null.
        val customizeRequest = AndroidUtils.subscribeOnIO(
            FlipboardManager.instance.flap.boardsApi.customizeBoard(rootTopicRemoteId)
        ).flatMap { response ->
            useSingleHeader = response.groups.size == 1
            Observable.fromIterable(response.groups)
        }
        // Once every group has been applied, the section is marked as no longer needing
        // customization.
        AndroidUtils.observeOnMain(customizeRequest)
            .doOnNext { group ->
                var groupTitle = contentView.context.getString(R.string.topics_about_title, topicTitle)
                if (!useSingleHeader) {
                    group.title?.let { groupTitle = it }
                }
                topicPicker.applyTopicPickerGroup(
                    TopicAndMagazineGroup(
                        groupTitle,
                        null,
                        topics = group.subsections.filter { it.remoteid != rootTopicRemoteId }.toMutableList()
                    )
                )
                // Preselected topics join selectedTopics but not currentTopics, so getTopicChanges
                // counts them as additions.
                if (section.shouldPreselectTopics) {
                    val preselected = group.subsections.filter { it.preselect }
                    preselected.forEach { it.isSelected = true }
                    selectedTopics = selectedTopics + preselected
                    topicPicker.refreshAdapter()
                }
            }
            .doOnComplete { section.setNeedsCustomize(false) }
            .subscribe(ResultSubscriber())
    }

    /**
     * Builds the followed topics and magazines off the main thread and then applies them on Main.
     * With false, the merged list becomes the starting selection; with true, which comes after a
     * magazine feed refresh, only the magazine tiles are replaced.
     */
    private fun updateFollowedItemsInForYou(updateDefaultList: Boolean) {
        // lifecycleScope cancels this work when the activity's lifecycle is destroyed.
        flipboardActivity.lifecycleScope.launch(Dispatchers.Default) {
            // Every followed topic is marked selected, so the followed list starts fully checked.
            val followedTopics = FlipboardManager.instance.currentUser.sections.filter { it.isTopic }.map {
                val topicInfo = TopicInfo(it.feedSection)
                topicInfo.isSelected = true
                topicInfo
            }
            val followedMagazineSections = FlipboardManager.instance.currentUser.sections.filter { it.isMagazine }
            // In a refresh, reusing the TopicInfo already on screen keeps the user's current check
            // state while its image and author are filled in.
            val followedMagazines = followedMagazineSections.map {
                // A refresh (updateDefaultList) fills in the magazine already shown, which keeps the user's pick.
                val topicInfo = subsections.firstOrNull { shown -> updateDefaultList && shown.remoteid == it.remoteId }
                    ?: TopicInfo(it.feedSection).apply { isSelected = true }
                topicInfo.tileImage = it.feedSection.image
                topicInfo.author = it.authorDisplayName
                topicInfo
            }

            // Topics come before magazines in the starting set.
            val mergedList = followedTopics + followedMagazines
            if (!updateDefaultList) {
                subsections = mergedList
                currentTopics = mergedList.toSet()
                selectedTopics = currentTopics
            }
            // Picker and layout-manager calls are switched to Main because views may only be
            // touched on the UI thread.
            launch(Dispatchers.Main) {
                if (updateDefaultList) {
                    topicPicker.updateMagazines(followedMagazines)
                } else {
                    topicPicker.updateTopics(followedTopics, followedMagazines)
                }

                // Followed magazines may lack an author or image, so a feed refresh is started;
                // when it completes it calls back here with updateDefaultList true.
                if (followedMagazineSections.isNotEmpty()) {
                    updateMagazineFeeds(followedMagazineSections)
                }
            }
        }
    }

    /**
     * Requests recommendations using the topic and magazine counts from config.
     */
    private fun loadForYouRecommendations() {
        val recommendations = FlipboardManager.instance.flap.fetchForYouRecommendations(
            FlipboardSettings.config.forYouRecommendedTopicDisplayCount,
            FlipboardSettings.config.forYouRecommendedMagazineDisplayCount
        )
        // Results are observed on a background thread because applyRecommendations posts its
        // picker update to the UI thread itself.
        AndroidUtils.observeOnBackground(AndroidUtils.subscribeOnIO(recommendations))
            .doOnNext { stream -> applyRecommendations(stream) }
            .subscribe(ResultSubscriber())
    }

    /**
     * Splits the stream into topic and magazine sections, fetches follower counts for the
     * magazines, and then adds one recommended group to the picker.
     */
    private fun applyRecommendations(stream: FeedItemStream) {
        val recommendedTopics = recommendedTopicSections(stream)
        val recommendedMagazines = recommendedMagazineSections(stream)
        // Magazines without a socialId are left out of the follower-count request.
        val magazineProfileIds = recommendedMagazines.mapNotNull { it.socialId }
        val topicSections = recommendedTopics
        val magazineSections = recommendedMagazines

        FlipboardManager.instance.fetchCommentary(magazineProfileIds) { result: CommentaryResult<FeedItem> ->
            val topicInfos = topicSections.map { TopicInfo(it) }
            val magazineInfos = magazineSections.map { TopicInfo(it) }

            // Each commentary item's "follower" metric is copied onto the magazine whose socialId
            // equals the item id; a missing metric or value leaves an empty string.
            for (item in result.items) {
                var followerCount = ""
                item.profileMetrics?.let { metrics ->
                    metrics.firstOrNull { it.type == "follower" }?.let { metric ->
                        followerCount = metric.value ?: ""
                    }
                }
                magazineInfos.firstOrNull { it.socialId == item.id }?.followersFormatted = followerCount
            }

            // Posted so the picker is changed on the UI thread.
            contentView.post {
                topicPicker.applyTopicPickerGroup(
                    TopicAndMagazineGroup(
                        flipboardActivity.getString(R.string.recommended_topics),
                        flipboardActivity.getString(R.string.recommended_magazines),
                        topics = topicInfos.toMutableList(),
                        magazines = magazineInfos.toMutableList()
                    )
                )
            }
        }
    }

    /**
     * Topic sections from the stream's recommended-topics item, minus those already in the
     * starting set.
     */
    private fun recommendedTopicSections(stream: FeedItemStream): List<FeedSection> {
        return recommendedSections(stream) { it.isRecommendedTopics }
    }

    /**
     * Magazine sections from the stream's recommended-magazines item, minus those already in the
     * starting set.
     */
    private fun recommendedMagazineSections(stream: FeedItemStream): List<FeedSection> {
        return recommendedSections(stream) { it.isRecommendedMagazines }
    }

    /**
     * Sections of the first stream item matching [predicate] that are not already followed.
     */
    private fun recommendedSections(
        stream: FeedItemStream,
        predicate: (FeedItem) -> Boolean
    ): List<FeedSection> {
        // Only the first item matching the predicate is used, and children without a section are
        // dropped. Sections already in currentTopics are excluded, while sections with a null
        // remoteid are kept. A null stream or no match gives an empty list.
        return stream.stream
            ?.firstOrNull(predicate)
            ?.items
            ?.mapNotNull { it.section }
            ?.filter { section ->
                val remoteid = section.remoteid
                remoteid == null || currentTopics.none { Section.remoteIdsMatch(remoteid, it.remoteid) }
            }
            ?: emptyList()
    }

    /**
     * Logs a magazine edit event; success is 1 only after a board save.
     */
    private fun submitEditEvent() {
        val event = SectionUsageTracker.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
            set(UsageEvent.CommonEventData.success, if (sectionLoaded) 1 else 0)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            set(UsageEvent.CommonEventData.method, navMethod)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.target_id, subsections.joinToString(",") { it.remoteid.orEmpty() })
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
        }
        event.submit()
    }

    /**
     * Loads the current board by section.boardId for the debug dialog, and any error shows a
     * generic message.
     */
    private fun loadBoardDebugInfo() {
        val boardInfo = FlipboardManager.instance.flap.boardsApi.getBoardsByIds(section.boardId)
        AndroidUtils.observeOnMain(AndroidUtils.subscribeOnIO(boardInfo))
            .doOnNext { response -> showBoardDebugDialog(response) }
            .doOnError { DialogHelper(flipboardActivity).showMessage(flipboardActivity.getString(R.string.generic_error)) }
            .subscribe(ResultSubscriber())
    }

    /**
     * Shows a dialog to edit the board's excluded topics and ranking.
     */
    private fun showBoardDebugDialog(response: BoardsResponse) {
        // Only the first result is read, and the ranking defaults to PERSONALIZED when the board
        // has none.
        val tocSection = response.results.firstOrNull()
        val rootTopicId = tocSection?.rootTopic?.remoteid
        val currentRanking = tocSection?.ranking ?: BoardRanking.PERSONALIZED
        var selectedRanking = currentRanking
        // The map first lists one unexcluded candidate: a fixed id for one particular section id,
        // otherwise the root topic. Every current exclusion is then set to true.
        val exclusionsMap: MutableMap<String, Boolean> = if (section.remoteId == "auth/flipboard/coverstories") {
            mutableMapOf("flipboard/maestra%2Fcf" to false)
        } else if (rootTopicId != null) {
            mutableMapOf(rootTopicId to false)
        } else {
            LinkedHashMap()
        }
        // The server's version replaces boardVersion, or 0 when there is none, and is sent with
        // the update request.
        boardVersion = tocSection?.version ?: 0
        val boardExclusions = (tocSection?.excludedSubsections ?: emptyList()).map { it.remoteid }
        for (topicId in boardExclusions) {
            exclusionsMap[topicId] = true
        }
        // mutableMapOf and LinkedHashMap keep insertion order, so list row i always maps to
        // topicIds[i].
        val topicIds = exclusionsMap.keys.toTypedArray()

        val dialog = SwipeableBottomSheetDialog(flipboardActivity)
        val dialogView = LayoutInflater.from(flipboardActivity).inflate(R.layout.board_debug_dialog, null)
        val exclusionsList = dialogView.findViewById<ListView>(R.id.board_exclusions_list)
        val labels = topicIds.map { if (it == rootTopicId) "Exclude Root Topic $it" else "Exclude $it" }.toTypedArray()
        exclusionsList.adapter = object : ArrayAdapter<String>(
            flipboardActivity,
            android.R.layout.simple_list_item_multiple_choice,
            android.R.id.text1,
            labels
        ) {
            // Each bind re-applies the checked state from the map, so recycled rows stay
            // consistent after scrolling.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                exclusionsList.setItemChecked(position, exclusionsMap[topicIds[position]] ?: false)
                return super.getView(position, convertView, parent)
            }
        }
        exclusionsList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // Every tap writes the ListView's new checked state back into the map.
        exclusionsList.setOnItemClickListener { _, _, position, _ ->
            exclusionsMap[topicIds[position]] = exclusionsList.isItemChecked(position)
        }

        val rankingSpinner = dialogView.findViewById<Spinner>(R.id.board_ranking_spinner)
        val rankings = BoardRanking.values()
        rankingSpinner.adapter = ArrayAdapter(
            flipboardActivity,
            android.R.layout.simple_list_item_1,
            android.R.id.text1,
            rankings.map { it.display }
        )
        // The spinner starts on the board's current ranking.
        rankingSpinner.setSelection(rankings.indexOf(selectedRanking))
        rankingSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedRanking = rankings[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        val saveButton = dialogView.findViewById<Button>(R.id.debug_save_button)
        saveButton.setOnClickListener {
            dialog.dismiss()
            val exclusionsToAdd = ArrayList<String>()
            val exclusionsToRemove = ArrayList<String>()
            // Diffs the map against the original exclusions. For example, with existing exclusions
            // [a] and the map {root: true, a: false}, the add list is [root] and the remove list
            // is [a].
            for ((topicId, excluded) in exclusionsMap) {
                if (excluded) {
                    if (!boardExclusions.contains(topicId)) {
                        exclusionsToAdd.add(topicId)
                    }
                } else if (boardExclusions.contains(topicId)) {
                    exclusionsToRemove.add(topicId)
                }
            }
            // A request is sent only when something changed; the ranking goes as its lowercase
            // enum name, and success forces a section refresh.
            if (exclusionsToAdd.isNotEmpty() || exclusionsToRemove.isNotEmpty() || selectedRanking != currentRanking) {
                val updateRequest = FlipboardManager.instance.flap.boardsApi.updateBoardExclusions(
                    section.boardId,
                    exclusionsToAdd,
                    exclusionsToRemove,
                    selectedRanking.name.lowercase(),
                    boardVersion
                )
                AndroidUtils.observeOnMain(AndroidUtils.subscribeOnIO(updateRequest))
                    .doOnComplete { FeedUpdater.updateSection(section, true, false) }
                    .doOnError { DialogHelper(flipboardActivity).showMessage(flipboardActivity.getString(R.string.generic_error)) }
                    .subscribe(ResultSubscriber())
            }
        }
        saveButton.text = flipboardActivity.getString(R.string.save)
        val dismissButton = dialogView.findViewById<Button>(R.id.debug_cancel_button)
        dismissButton.setOnClickListener { dialog.dismiss() }
        dismissButton.text = flipboardActivity.getString(R.string.cancel)
        dialog.setContentView(dialogView)
        dialog.show()
    }

    /**
     * Updates the Done button state and alpha based on current vs selected diff.
     */
    private fun updateDoneButton() {
        // Done is enabled only when the selection differs from the starting set, and a disabled
        // Done is dimmed to 0.6 alpha.
        val (added, removed) = getTopicChanges()
        val isEnabled = added.isNotEmpty() || removed.isNotEmpty()
        doneButton.isEnabled = isEnabled
        doneButton.alpha = if (isEnabled) 1.0f else 0.6f
    }

    /**
     * Refreshes the feeds of followed magazines that still lack an author or image,
     * preferring those currently visible in the picker.
     */
    private fun updateMagazineFeeds(magazines: List<Section>) {
        // The cast requires the picker to use a GridLayoutManager; the visible position is -1 when
        // nothing is laid out, which skips the visible-items pass.
        val layoutManager = topicPicker.layoutManager as GridLayoutManager
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        var sectionsToUpdate: List<Section> = emptyList()
        if (firstVisible > -1) {
            // The sublist runs from the first to the last visible position inclusive, keeping up
            // to 6 topic tiles that lack an author or image.
            val incompleteVisibleItems = topicPicker.topicPickerList?.items
                ?.subList(firstVisible, layoutManager.findLastVisibleItemPosition() + 1)
                ?.filterIsInstance<TopicPickerList.TopicItem>()
                ?.filter { it.topicInfo.author == null || it.topicInfo.tileImage == null }
                ?.take(6)
                ?: emptyList()
            sectionsToUpdate = magazines.filter { magazine ->
                incompleteVisibleItems.any { it.topicInfo.remoteid == magazine.remoteId }
            }
        }
        // Fallback pass: up to 6 magazines missing an author or image that have not already been
        // requested.
        if (sectionsToUpdate.isEmpty()) {
            sectionsToUpdate = magazines.filter {
                !(it.authorDisplayName != null && it.feedSection.image != null || followedSectionIds.contains(it.remoteId))
            }.take(6)
        }
        if (sectionsToUpdate.isNotEmpty()) {
            // Recorded ids stop the refresh-and-rebuild cycle from requesting the same magazines
            // forever.
            followedSectionIds.addAll(sectionsToUpdate.map { it.remoteId })
            // The serialized subject receives feed-update notifications. The observed stream is
            // bound to the activity's lifecycle and ends after 2 seconds, and its completion
            // rebuilds the magazine tiles, which can start another round for the magazines still
            // missing data.
            val updateFeedSubject = BehaviorSubject.create<List<Section>>().toSerialized()
            val feedUpdates = LifecycleExtensions.bindTo(updateFeedSubject, flipboardActivity).take(2, TimeUnit.SECONDS)
            AndroidUtils.observeOnMain(AndroidUtils.subscribeOnIO(feedUpdates))
                .doOnSubscribe { subscription = it }
                .doOnComplete { updateFollowedItemsInForYou(updateDefaultList = true) }
                .doOnError { error -> Logger.main.errorThrowable(error) }
                .subscribe(ResultSubscriber())
            // The subscription above is already in place, so the subject's notifications are
            // observed from the start of the update.
            FeedUpdater.updateSections(sectionsToUpdate, false, false, 0, updateFeedObserver = updateFeedSubject)
        }
    }

    /**
     * Dismisses at once when nothing changed; otherwise it asks before discarding.
     */
    private fun onCancelClicked(sheet: BottomSheetLayout) {
        val (added, removed) = getTopicChanges()
        if (added.isEmpty() && removed.isEmpty()) {
            sheet.dismissSheet()
        } else {
            DialogExtensions.withTitle(MaterialAlertDialogBuilder(contentView.context), R.string.discard_changes)
                .setMessage(R.string.unsaved_changes_message)
                .setPositiveButton(R.string.discard) { _, _ ->
                    sheet.dismissSheet()
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setOnDismissListener {
                    sheet.sheetView.visibility = View.VISIBLE
                }
                .show()
            // The sheet is hidden while the dialog is up, and the dialog's dismiss listener shows
            // it again whichever button closed it.
            sheet.sheetView.visibility = View.GONE
        }
    }

    private fun onDoneClicked(sheet: BottomSheetLayout) {
        // A section that requires topics cannot be saved with an empty selection; an error is
        // shown and the sheet stays open.
        if (section.requiresTopics && selectedTopics.isEmpty()) {
            DialogHelper.showError(flipboardActivity, flipboardActivity.getString(R.string.at_least_one_topic))
            return
        }
        val (added, removed) = getTopicChanges()
        val favoritesRemoved = removed.filter { FavoritesManager.isFavorite(it.remoteid) }
        if (favoritesRemoved.isNotEmpty()) {
            // Removed favorites are listed one per line after the prompt; for example, favorites A
            // and B append "\n\n#A\n#B\n" to the plural prompt.
            val msg = favoritesRemoved.joinToString(separator = "\n", prefix = "\n\n", postfix = "\n") { "#${it.title}".trimMargin() }
            val resId = if (favoritesRemoved.size > 1) R.string.unfollow_prompt_mult else R.string.unfollow_prompt_single
            DialogExtensions.withTitle(MaterialAlertDialogBuilder(contentView.context), R.string.unfollow)
                .setMessage(contentView.context.getString(resId) + msg)
                .setPositiveButton(R.string.unfollow_confirm) { _, _ ->
                    saveTopicChanges(removed, added, boardVersion, sheet)
                }
                .setNegativeButton(R.string.not_now, null)
                .setOnDismissListener { sheet.sheetView.visibility = View.VISIBLE }
                .show()
            sheet.sheetView.visibility = View.GONE
        } else if (added.isEmpty() && removed.isEmpty()) {
            sheet.dismissSheet()
        } else {
            saveTopicChanges(removed, added, boardVersion, sheet)
        }
    }

    /**
     * Shows a loading state and saves the diff: a board follows and unfollows sections locally,
     * while other sections update or create a remote board. Either path then waits for a user
     * sync, reports the result and dismisses the sheet.
     */
    private fun saveTopicChanges(topicsToRemove: Set<TopicInfo>, topicsToAdd: Set<TopicInfo>, boardVersion: Int, layout: BottomSheetLayout) {
        doneButton.showLoading(null)
        doneButton.isEnabled = false

        val saveTask: Observable<*> = if (section.isBoard) {
            // Removed topics that are favorites are found among the user's sections and kept only
            // if they are topics, so that they can be unfavorited before the follow changes.
            val topicsToRemoveFromFavorites = topicsToRemove.filter { FavoritesManager.isFavorite(it.remoteid) }
                .map { FlipboardManager.instance.currentUser.findSection(it.remoteid) }
                .filter { it.isTopic }

            // fromCallable defers the follow changes until subscription, so they run after any
            // favorites removal, on the computation scheduler.
            val applyChanges = Observable.fromCallable { applyTopicChanges(topicsToRemove, topicsToAdd) }
            val changesTask = if (topicsToRemoveFromFavorites.isNotEmpty()) {
                FavoritesManager.removeFromFavorites(topicsToRemoveFromFavorites, "personalize_sheet").flatMap { applyChanges }
            } else {
                applyChanges
            }
            AndroidUtils.subscribeOnComputation(changesTask)
        } else {
            val boardRequest = if (boardId != null) {
                // Empty add or remove sets are sent as null rather than empty lists.
                val toSet = if (topicsToAdd.isEmpty()) null else topicsToAdd.map { it.remoteid }
                val toUnset = if (topicsToRemove.isEmpty()) null else topicsToRemove.map { it.remoteid }
                FlipboardManager.instance.flap.boardsApi.updateBoardSections(boardId, toSet, toUnset, boardVersion)
            } else {
                // A new board lists the picked topics with the root appended; for example, picks
                // [x, y] with root r send [x, y, r].
                FlipboardManager.instance.flap.boardsApi.createBoard(
                    section.title,
                    rootTopicRemoteId,
                    topicsToAdd.map { it.remoteid } + rootTopicRemoteId
                )
            }

            AndroidUtils.observeOnMain(AndroidUtils.subscribeOnIO(boardRequest)).doOnNext { onBoardSaved(it) }
        }

        // A sync wait follows each save emission. doFinally restores the button and dismisses the
        // sheet whether the save or sync succeeded, failed or timed out.
        AndroidUtils.observeOnMain(saveTask.flatMap { syncBeforeSave() })
            .doOnNext { onSaveComplete(it) }
            .doFinally { onSaveFinished(layout) }
            .subscribe(ResultSubscriber())
    }

    /**
     * Handles the remote save result: records the subsections, marks the section loaded, and for a
     * newly created board posts a BoardRequest and logs the creation.
     */
    private fun onBoardSaved(response: BoardsResponse) {
        val section = response.results.firstOrNull()
        if (section != null) {
            sectionLoaded = true
            subsections = section.subsections
            // A null boardId means this save created the board.
            if (boardId == null) {
                boardCreated = true
                UserManager.bus.post(BoardRequest(FlipboardManager.instance.currentUser, section.remoteid))
                BoardUsageHelper.logBoardCreated("topical_board", 1, navFrom, section)
            }
            submitEditEvent()
        }
    }

    /**
     * Unfollows the removed topics and follows the added ones in the user's sections.
     * The last followed topic triggers the sync.
     */
    private fun applyTopicChanges(topicsToRemove: Set<TopicInfo>, topicsToAdd: Set<TopicInfo>) {
        // Removals run before additions, all tagged with the personalize_sheet source and this
        // section's remoteId.
        for (topicToRemove in topicsToRemove) {
            val sectionToRemove = FlipboardManager.instance.currentUser.findSection(topicToRemove.remoteid)
            FlipboardManager.instance.currentUser
                .unfollowSection(sectionToRemove, true, "personalize_sheet", null, null, this.section.remoteId)
        }

        // Only the final follow passes true as its third argument, so an empty add set makes no
        // follow call at all.
        topicsToAdd.forEachIndexed { index, topicInfo ->
            val sectionToAdd = FlipboardManager.instance.currentUser.getOrCreateSection(
                topicInfo.remoteid,
                topicInfo.feedType,
                topicInfo.title,
                topicInfo.service,
                null,
                false
            )
            // Image and author are copied onto the section before following so it shows tile data
            // right away.
            sectionToAdd.feedSection.image = topicInfo.tileImage
            sectionToAdd.meta.authorDisplayName = topicInfo.author
            FlipboardManager.instance.currentUser.followSection(
                sectionToAdd,
                true,
                index == topicsToAdd.size - 1,
                "personalize_sheet",
                null,
                this.section.remoteId,
                false
            )
        }
    }

    /**
     * Waits up to five seconds for the user sync to finish, if a sync is needed.
     */
    private fun syncBeforeSave(): ObservableSource<UserManager.SyncStatus> {
        // With a sync account, the method requests a sync and takes the first status other than
        // SYNC_STARTED; without one, it reports SYNC_NOT_REQUIRED at once. A timeout ends the
        // stream with an error, so onSaveComplete is skipped.
        val user = FlipboardManager.instance.currentUser
        val syncResult = if (user.syncAccount != null) {
            user.requestSync(null, 0L)
            val syncEvents = user.syncStatusSubject.events().filter { it != UserManager.SyncStatus.SYNC_STARTED }
            AndroidUtils.observeOnMain(AndroidUtils.subscribeOnIO(syncEvents)).firstElement().timeout(5, TimeUnit.SECONDS)
        } else {
            io.reactivex.rxjava3.core.Maybe.just(UserManager.SyncStatus.SYNC_NOT_REQUIRED)
        }
        return syncResult.toObservable()
    }

    private fun onSaveComplete(result: UserManager.SyncStatus) {
        // SYNC_SUCCEEDED and SYNC_NOT_REQUIRED show success and force a section refresh; every
        // other status reports that saving failed.
        when (result) {
            UserManager.SyncStatus.SYNC_SUCCEEDED,
            UserManager.SyncStatus.SYNC_NOT_REQUIRED
            -> {
                DialogHelper.showSuccess(flipboardActivity, flipboardActivity.getString(R.string.personalize_saved))
                FeedUpdater.updateSection(section, true, false)
            }
            else -> {
                DialogHelper.showError(flipboardActivity, flipboardActivity.getString(R.string.saving_failed))
            }
        }
    }

    /**
     * Restores the Done button from its loading state and closes the sheet.
     */
    private fun onSaveFinished(layout: BottomSheetLayout) {
        doneButton.showContent()
        doneButton.isEnabled = true
        layout.dismissSheet()
    }

    /**
     * Search mode swaps the back button for the search icon and hides the tabs; the tabs return
     * only for boards when search ends.
     */
    private fun setSearchMode(searchMode: Boolean) {
        navigationButton.visibility = if (searchMode) View.VISIBLE else View.GONE
        searchIcon.visibility = if (searchMode) View.GONE else View.VISIBLE
        followingTabLayout.visibility = if (!searchMode && section.isBoard) View.VISIBLE else View.GONE
        if (searchMode) {
            // While search mode is on, the back key exits search instead of leaving the screen.
            flipboardActivity.addBackPressListener(dismissAction)
            searchBar.requestFocus()
            DimensionUtils.showSoftKeyboard(searchBar.context, searchBar, 0)
        } else {
            flipboardActivity.removeBackPressListener(dismissAction)
        }
    }

    /**
     * Computes changes between the current topics and the user's selection.
     */
    private fun getTopicChanges(): Pair<Set<TopicInfo>, Set<TopicInfo>> {
        // Set difference under TopicInfo equality; for example, a starting set {a, b} and a
        // selection {b, c} give added {c} and removed {a}.
        val added = selectedTopics - currentTopics
        val removed = currentTopics - selectedTopics
        return Pair(added, removed)
    }

    companion object {
        /**
         * Creates the presenter and shows it in the activity's bottom sheet.
         *
         * @param activity The activity whose bottom sheet shows the picker.
         * @param section The section to be edited.
         * @param navMethod The method data for tracking.
         * @param navFrom The navigation source tag.
         * @param positiveButtonStringResId String resource ID for the positive button.
         * @param negativeButtonStringResId String resource ID for the negative button.
         * @param onSheetDismissedCallback Called when the sheet is closed, telling whether a board was created.
         */
        fun show(
            activity: BaseActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            positiveButtonStringResId: Int = R.string.update,
            negativeButtonStringResId: Int = R.string.cancel,
            onSheetDismissedCallback: (isSectionUpdated: Boolean) -> Unit = { }
        ) {
            // Any sheet already open is dismissed before this one is shown.
            activity.bottomSheetLayout.dismissSheet()

            val presenter = BoardCustomizePresenter(
                section = section,
                flipboardActivity = activity,
                parentBottomSheet = activity.bottomSheetLayout,
                navMethod = navMethod,
                navFrom = navFrom,
                positiveButtonStringResId = positiveButtonStringResId,
                negativeButtonStringResId = negativeButtonStringResId,
                notifyDismissed = onSheetDismissedCallback
            )
            // The buttons container is handed to the translation callback, which pins it to the
            // sheet's visible bottom.
            val buttonsContainer = presenter.buttonsContainer

            val bottomSheet = activity.bottomSheetLayout
            // The peek position is two thirds of the sheet layout's height; for example, a 1800 px
            // layout peeks at 1200.
            bottomSheet.setPeekSheetTranslation(bottomSheet.height * 2.0f / 3.0f)

            activity.bottomSheetLayout.showWithSheetView(
                presenter.contentView,
                PeekTranslationCallback(buttonsContainer)
            )
            // Logs that the sheet was shown, with the section's current subsections.
            PersonalizeUsage.logSheetShown(section, navFrom, section.feedSection.subsections)
        }

        // Keeps the buttons pinned to the visible bottom of the sheet while it slides
        private class PeekTranslationCallback(private val view: View) : com.flipboard.bottomsheet.BaseViewTransformer() {
            /**
             * Sets the buttons' top so their bottom edge meets the sheet translation; for example,
             * a translation of 1200 and a height of 150 give y = 1050.
             */
            override fun transformView(f: Float, v2: Float, v3: Float, bottomSheetLayout: BottomSheetLayout, sheetView: View) {
                view.y = f - view.height
            }
        }
    }
}

/**
 * A null second id never matches; otherwise the comparison is left to isSameRemoteId.
 */
private fun Section.Companion.remoteIdsMatch(firstRemoteId: String, secondRemoteId: String?) = secondRemoteId != null && isSameRemoteId(firstRemoteId, secondRemoteId)

/** Whether the section is a board (it has a board id). */
private val Section.hasBoard: Boolean
    get() = boardId != null

/** The section's own board. */
private fun FlapClient.getBoardsForSection(section: Section) = client.getBoardsByIds(section.boardId)

/** All boards of the user. */
private fun FlapClient.getAllBoards() = client.boards

/**
 * Section search limited to resultCount results, used by the board search path.
 */
private fun FlapClient.searchForYou(searchQuery: String, resultCount: Int) = searchSections(searchQuery, resultCount)

/** The section's toc entry, under the name this sheet reads it by. */
private val Section.feedSection: TocSection get() = tocSection

/** The author display name kept in the section's meta. */
private val Section.authorDisplayName: String? get() = meta.authorDisplayName
