/*
 * Shows the current user's followed sections as a grid of tiles that can be searched, filtered by
 * category, sorted and reordered by drag. Section lists arrive through setSections: once at
 * construction, and again whenever a TitlesChangedRequest event arrives while the view is
 * attached. applyFilter turns the full list into the displayed list, diffs it against the previous
 * one, and writes the chosen filter back into the TocModel. Scrolling, layout changes and the
 * refresh button call refreshVisibleSections, which asks the feed updater to reload stale sections
 * in and around the visible range. Drags reorder the local lists at once and save each finished
 * move to the current user.
 */
package app.drawer

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import app.feed.ActionSheet
import app.feed.Logger
import app.feed.bindToView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingItemDecoration2 as GridMarginItemDecoration
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.PopoverContent
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.lazyColor
import flipboard.gui.lazyDimen
import flipboard.gui.section.SectionLauncher
import flipboard.service.AppPreferences
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.TitlesChangedRequest
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import textevents.textChanges
import java.util.concurrent.TimeUnit
import app.R.attr as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.color as PaletteRes
import app.R.string as StringRes
import app.toc.SectionMenu
import tooltip.TooltipBuilder
import touch.ItemTouchCallback
import app.util.StringFormatter.format as formatString
import app.util.ColorHelper.getColorFilter
import app.util.getDrawable
import app.util.getThemeData
import app.util.hideKeyboard
import app.util.observeOnMainThread as mainThread
import app.util.ColorHelper.tint
import io.reactivex.rxjava3.core.Observable

/**
 * Constructor flags turn header buttons, cover stories, reordering and unfollow on or off.
 * sectionFilter drops sections before any category or search filter runs, and maxItems caps the
 * displayed count after filtering.
 */
class TocView(
        private val flipboardActivity: FlipboardActivity,
        private val model: TocModel,
        showHeader: Boolean,
        private val overrideOnTileClick: ((Section) -> Unit)? = null,
        onBackButtonClicked: (() -> Unit)? = null,
        headerTitleIcon: Drawable? = null,
        showRefreshButton: Boolean = true,
        private val showOverflowMenu: ((View) -> Unit)? = null,
        showFilterButton: Boolean = true,
        private val showRearrangeHint: Boolean = false,
        private val isReorderingEnabled: Boolean = true,
        private val onDragStateChanged: ((Boolean) -> Unit)? = null,
        private val alwaysAllowUnfollow: Boolean = false,
        private val showCoverStories: Boolean = false,
        private val sectionFilter: (Section) -> Boolean = { true },
        private val numberOfItemsToLoadPerSection: Int = 3,
        private val addHomeActions: Boolean = true,
        private val isTablet: Boolean = false,
        private val maxItems: Int = Int.MAX_VALUE,
        private val navFrom: String = "toc"
) : PopoverContent {
    // Its pixel value, read through computeColumnCount, is the spacing given to
    // GridSpacingItemDecoration and also the distance the filter bar may slide up while scrolling.
    private val columnCountLazy = lazyDimen(flipboardActivity, DimenRes.toc_filter_bar_height)
    // Filter button color while the list shows ALL in user-defined order, meaning no filter or
    // sort is active.
    private val accentColor = flipboardActivity.getThemeData(ColorRes.iconColor)
    // Filter button color while a category other than ALL or the alphabetical sort is in effect.
    private val defaultColorLazy = lazyColor(flipboardActivity, PaletteRes.toc_filter_active)
    // Columns are how many tile widths fit across the screen, using integer division: 1080 px over
    // 400 px gives 2. A tile wider than the screen gives 0, which falls back to 2 on phones and 4
    // otherwise.
    private val columnCount = run {
        var columns = (flipboardActivity.resources.displayMetrics.widthPixels / flipboardActivity.resources.getDimensionPixelSize(DimenRes.toc_tile_width))
        if (columns == 0) {
            columns = if (FlipboardManager.instance.isPhone && !isTablet) 2 else 4
        }
        columns
    }

    // Inflated with no parent and handed out through view. The header layout adds the back,
    // refresh and overflow buttons that init looks up.
    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(flipboardActivity).inflate(if (showHeader) {
        LayoutRes.toc_with_header
    } else {
        LayoutRes.toc
    }, null)

    private val filterBar = contentView.findViewById<View>(IdRes.toc_filter_bar_container)
    private val searchBar = contentView.findViewById<EditText>(IdRes.toc_search_bar)
    private val filterButton = contentView.findViewById<FLChameleonImageView>(IdRes.toc_filter_button)
    private val recyclerView = contentView.findViewById<RecyclerView>(IdRes.toc_recyclerview)
    private val frameLayout = contentView.findViewById<FrameLayout>(IdRes.toc_frame_layout)

    // Reads sectionsToDisplay directly, so every change to that list must be followed by a
    // matching adapter notification.
    private val adapter = TocAdapter()
    private val layoutManager = GridLayoutManager(flipboardActivity, columnCount, GridLayoutManager.VERTICAL, false)

    // All sections in the user's order, after cover-story removal and sectionFilter. applyFilter
    // always starts from this list.
    private val sections = ArrayList<Section>()
    // What the adapter shows. applyFilter rebuilds it, and onDragHover edits it in place during
    // drags.
    private val sectionsToDisplay = ArrayList<Section>()
    private val logger = Logger.getOrCreate("toc")
    // Filter bar translation in pixels, always kept between minus the spacing dimension and 0.
    private var scrollOffset = 0F

    private fun computeColumnCount(): Int = columnCountLazy.value.toInt()
    private fun getDefaultColor(): Int = defaultColorLazy.value.toInt()

    init {
        val resources = flipboardActivity.resources

        // Header buttons exist only in the header layout, so they are looked up only when
        // showHeader is true.
        if (showHeader) {
            contentView.findViewById<View>(IdRes.toc_back_button).apply {
                if (onBackButtonClicked != null) {
                    visibility = View.VISIBLE

                    setOnClickListener { onBackClicked(onBackButtonClicked) }
                } else {
                    visibility = View.GONE
                }
            }

            // setCompoundDrawablesRelative uses the bounds already set on the drawable, so the
            // icon is tinted and given an explicit square size first.
            if (headerTitleIcon != null) {
                val drawable = tint(headerTitleIcon, flipboardActivity.getThemeData(ColorRes.headerIconColor))
                val size = resources.getDimensionPixelSize(DimenRes.toc_header_icon_size)
                drawable.setBounds(0, 0, size, size)

                contentView.findViewById<TextView>(IdRes.toc_title).setCompoundDrawablesRelative(null, null, drawable, null)
            }

            contentView.findViewById<View>(IdRes.toc_refresh_button).apply {
                if (showRefreshButton) {
                    setOnClickListener(::onRefreshClicked)
                } else {
                    visibility = View.GONE
                }
            }

            if (showOverflowMenu != null) {
                contentView.findViewById<View>(IdRes.toc_overflow_button).apply {
                    visibility = View.VISIBLE

                    setOnClickListener(::onOverflowClicked)
                }
            }
        }

        // Bounds are set to the intrinsic size because setCompoundDrawables draws with the
        // drawable's current bounds.
        getDrawable(flipboardActivity, DrawableRes.ic_search)?.let {
            it.colorFilter = getColorFilter(flipboardActivity.getThemeData(ColorRes.iconColor))
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
            searchBar.setCompoundDrawables(it, null, null, null)
        }

        // Filtering waits until no text has changed for 500 ms, so each keystroke does not rebuild
        // the list.
        searchBar.textChanges()
                .debounce(500, TimeUnit.MILLISECONDS)
                .mainThread()
                .doOnNext(::onSearchTextChanged)
                .subscribe()

        // Moves focus to the search field on touch down.
        searchBar.setOnTouchListener(::onSearchTouch)

        // When the button is hidden, the filter sheet cannot be opened, but search still filters
        // the list.
        if (showFilterButton) {
            filterButton.setOnClickListener(::onFilterClicked)
        } else {
            filterButton.visibility = View.GONE
        }

        recyclerView.layoutManager = layoutManager
        // The spacing decoration gets both the column count and the spacing dimension. The margin
        // decoration gets only the column count.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(columnCount, computeColumnCount()))
        recyclerView.addItemDecoration(GridMarginItemDecoration(flipboardActivity, columnCount))
        // The touch helper calls back into the adapter's canDrag, onDragHover, onItemMove and
        // onDragStateChanged, and isReorderingEnabled is passed along to it.
        ItemTouchHelper(ItemTouchCallback(adapter, layoutManager, isReorderingEnabled)).attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastScrollState = RecyclerView.SCROLL_STATE_IDLE

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Refreshing only when scrolling stops avoids requesting updates for every section
                // flung past.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshVisibleSections(false)
                }

                // Hides the keyboard once, on the change from idle to dragging or settling, rather
                // than on every scroll frame.
                if (lastScrollState == RecyclerView.SCROLL_STATE_IDLE
                        && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    hideKeyboard(this@TocView.recyclerView)
                }

                lastScrollState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports a zero delta after a layout changes the visible range, so
                // visible sections are also refreshed then.
                if (dx == 0 && dy == 0) {
                    refreshVisibleSections(false)
                }

                // Slides the bar with the content but clamps it. With a spacing of 48: from 0, dy
                // 20 gives -20; a further dy 40 gives -60, clamped to -48; dy -100 then gives 52,
                // clamped to 0.
                scrollOffset = (scrollOffset - dy).coerceIn(-computeColumnCount().toFloat(), 0F)
                filterBar.translationY = scrollOffset
            }
        })

        // Fills the grid right away from the current user, before any title-change event arrives.
        val user = FlipboardManager.instance.currentUser
        setSections(user.sections, false)

        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {

            }

            // Subscribes on each attach, and bindToView ties the stream to v. throttleWithTimeout
            // emits only after 300 ms pass with no newer event, so a burst of changes causes a
            // single rebuild.
            override fun onViewAttachedToWindow(v: View) {
                UserManager.bus.events()
                        .filter { it is TitlesChangedRequest }
                        .bindToView(v)
                        .throttleWithTimeout(300, TimeUnit.MILLISECONDS)
                        .mainThread()
                        .doOnNext {
                            it as TitlesChangedRequest
                            val user = it.user
                            // titlesChanged makes the diff rebind every matched tile, so renamed
                            // sections show their new titles.
                            setSections(user.sections, it.titlesChanged)
                            refreshVisibleSections(false)
                        }
                        .subscribe()
            }
        })
    }

    override val view: View = contentView

    override fun hide() {

    }

    // Sections from any other service are social sources; the rest are split into profiles,
    // magazines or other. The filter sheet never offers OTHER, so those sections appear only under
    // ALL.
    private fun getCategory(section: Section): TocCategory {
        return if (section.serviceName != "flipboard") {
            TocCategory.SOCIAL_SOURCES
        } else {
            if (section.isProfile) {
                TocCategory.PROFILES
            } else if (section.isMagazine) {
                TocCategory.MAGAZINES
            } else {
                TocCategory.OTHER
            }
        }
    }

    private fun onBackClicked(callback: () -> Unit) {
        callback()
    }

    private fun onRefreshClicked(view: View) {
        refreshAllSections()
    }

    private fun onOverflowClicked(view: View) {
        showOverflowMenu?.invoke(view)
    }

    // Copies the input so the caller's list is untouched. Only the first entry is checked for
    // cover stories, and it is dropped unless showCoverStories is set. The filter stored in the
    // model is then reapplied without scrolling to the top.
    private fun setSections(sections: List<Section>, titlesChanged: Boolean) {
        val toAdd = ArrayList(sections)
        val coverStoriesSection = toAdd.firstOrNull()
        if (!showCoverStories && coverStoriesSection != null && coverStoriesSection.isCoverStoriesFeed) {
            toAdd.removeAt(0)
        }

        this.sections.clear()
        this.sections.addAll(toAdd.filter { sectionFilter(it) })

        applyFilter(model.category, model.searchText, model.sortOrder, false, titlesChanged)
    }

    // Rebuilds sectionsToDisplay from sections for the given category, search text and sort order.
    // It then dispatches a diff to the adapter and records the result in the model. forceReset is
    // true only for user actions, not for incoming section lists.
    private fun applyFilter(category: TocCategory, searchText: CharSequence, sortOrder: TocSortOrder, forceReset: Boolean, titlesChanged: Boolean) {
        val oldList = sectionsToDisplay.toList()
        sectionsToDisplay.clear()

        val showingAll = category == TocCategory.ALL
        val isSearching = searchText.isNotBlank()
        val isUserDefinedOrder = sortOrder == TocSortOrder.USER_DEFINED
        // True only in the plain case: ALL, blank search and user order. Then the list is copied
        // unchanged, and model.isFiltered below is set to the opposite of this flag.
        val isFiltering = showingAll && !isSearching && isUserDefinedOrder

        if (isFiltering) {
            sectionsToDisplay.addAll(sections)
        } else {
            // A lazy sequence applies the category filter, then a case-insensitive title match,
            // then an optional sort. A section with a null title never matches a search.
            var result = sections.asSequence()
            if (!showingAll) {
                result = result.filter { getCategory(it) == category }
            }

            if (isSearching) {
                result = result.filter { it.displayTitle?.contains(searchText, ignoreCase = true) ?: false }
            }

            if (sortOrder == TocSortOrder.ALPHABETICAL) {
                // sortedBy puts null titles before all others and keeps the user's order among
                // equal titles.
                result = result.sortedBy { it.displayTitle }
            }

            sectionsToDisplay.addAll(result)
        }
        // Trims in place after filtering. With maxItems 10 and 14 matches, indices 10 to 13 are
        // removed.
        if (sectionsToDisplay.size > maxItems) {
            sectionsToDisplay.subList(maxItems, sectionsToDisplay.size).clear()
        }

        // Diffing against the snapshot taken at the start lets the adapter animate only inserted,
        // removed and moved tiles.
        val diffResult = DiffUtil.calculateDiff(SectionDiffCallback(oldList, sectionsToDisplay, titlesChanged))
        diffResult.dispatchUpdatesTo(adapter)

        // User-started changes return to the top and show the filter bar fully again.
        if (forceReset) {
            recyclerView.scrollToPosition(0)
            scrollOffset = 0F
            filterBar.translationY = scrollOffset
        }

        model.isFiltered = !isFiltering
        model.category = category
        model.searchText = searchText
        model.sortOrder = sortOrder

        // The accent color means no filter is active. Search text alone does not change the color.
        filterButton.setDefaultColor(
                if ((showingAll && isUserDefinedOrder)) accentColor else getDefaultColor())
    }

    // Asks the feed updater to reload sections that are stale, in the visible range plus two on
    // each side. forceRefresh comes from refreshAllSections. Nothing is done while the user is
    // onboarding without an account.
    private fun refreshVisibleSections(forceRefresh: Boolean) {
        if (FlipboardManager.instance.currentUser.isOnboardingWithoutAccount()) {
            return
        }

        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        val numVisible = lastVisible - firstVisible + 1
        logger.d { "Visible indices: [$firstVisible, $lastVisible] | total: $numVisible" }
        if (numVisible == 0) {
            return
        }

        val sectionList = ArrayList(sectionsToDisplay)

        // Also refresh a couple of sections on either side of the visible range
        val prefetch = 2
        // Visible 3 to 8 in a list of 20 gives a prefetch range of 1 to 10; visible 0 to 5 gives 0
        // to 7.
        val firstPrefetch = (firstVisible - prefetch).coerceAtLeast(0)
        val lastPrefetch = (lastVisible + prefetch).coerceAtMost(sectionList.lastIndex)

        logger.d { "Attempting to refresh sections at indices: $firstPrefetch -> $lastPrefetch" }

        // An empty list has lastIndex -1, so lastPrefetch falls below firstPrefetch and the method
        // returns.
        if (lastPrefetch < firstPrefetch) {
            return
        }

        // Keyed by display index, so each section is queued at most once.
        val sectionsToRefresh = ArrayMap<Int, Section>(lastPrefetch - firstPrefetch + 1)
        val now = System.currentTimeMillis()
        for (i in firstPrefetch..lastPrefetch) {
            val section = sectionList[i]
            val timeSinceLastUpdate = now - section.lastUpdateTime2
            // A section is skipped if it was updated within the last 600000 ms (ten minutes) and
            // needsRefresh is false. refreshAllSections zeroes lastUpdateTime2, so every section
            // fails this test after it.
            if (timeSinceLastUpdate <= 600000L && !section.needsRefresh()) {
                logger.d { "Skipping $i : ${section.displayTitle} (updated ${timeSinceLastUpdate / 1000F} seconds ago)" }
            } else {
                logger.d { "Refreshing $i : ${section.displayTitle}" }
                sectionsToRefresh[i] = section
            }
        }

        if (!sectionsToRefresh.isEmpty()) {
            // The second argument is the opposite of forceRefresh, so a forced refresh passes
            // false.
            FeedUpdater.updateSections(sectionsToRefresh.values, !forceRefresh, false, numberOfItemsToLoadPerSection)
        }
    }

    // Returns false so the EditText still handles the touch itself, placing the cursor and opening
    // the keyboard.
    private fun onSearchTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            searchBar.requestFocus()
        }

        return false
    }

    // Each action reapplies the filter with one field changed and the rest taken from the model.
    // forceReset returns the list to the top, and isSelected marks the current choice.
    private fun onFilterClicked(view: View) {
        val builder = ActionSheet.FACTORY.create(flipboardActivity)

        builder.addActionFromResource(StringRes.toc_sort_user_defined, isSelected = model.sortOrder == TocSortOrder.USER_DEFINED) {
            applyFilter(model.category, model.searchText, TocSortOrder.USER_DEFINED, true, false)
        }

        builder.addActionFromResource(StringRes.toc_sort_alphabetical, isSelected = model.sortOrder == TocSortOrder.ALPHABETICAL) {
            applyFilter(model.category, model.searchText, TocSortOrder.ALPHABETICAL, true, false)
        }

        builder.addDivider()

        builder.addActionFromResource(StringRes.toc_filter_all, isSelected = model.category == TocCategory.ALL) {
            applyFilter(TocCategory.ALL, model.searchText, model.sortOrder, true, false)
        }

        builder.addActionFromResource(StringRes.toc_filter_profiles, isSelected = model.category == TocCategory.PROFILES) {
            applyFilter(TocCategory.PROFILES, model.searchText, model.sortOrder, true, false)
        }

        builder.addActionFromResource(StringRes.toc_filter_magazines, isSelected = model.category == TocCategory.MAGAZINES) {
            applyFilter(TocCategory.MAGAZINES, model.searchText, model.sortOrder, true, false)
        }

        builder.addActionFromResource(StringRes.toc_filter_social, isSelected = model.category == TocCategory.SOCIAL_SOURCES) {
            applyFilter(TocCategory.SOCIAL_SOURCES, model.searchText, model.sortOrder, true, false)
        }

        builder.show()
    }

    // Called after the debounce, with the full current text.
    private fun onSearchTextChanged(text: CharSequence) {
        applyFilter(model.category, text, model.sortOrder, true, false)
    }

    // Zeroing lastUpdateTime2 on every known section, not only displayed ones, defeats the
    // ten-minute check in refreshVisibleSections, so all visible and prefetched sections reload.
    fun refreshAllSections() {
        val sections = FlipboardManager.instance.getSectionsList()
        for (section in sections) {
            section.lastUpdateTime2 = 0L
        }

        refreshVisibleSections(true)
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    // Logs entry to the table of contents with section as nav_from. If the hint is enabled and not
    // yet shown, it is scheduled one second later on the main thread, bound to frameLayout.
    override fun setTitleAndButton(title: String?, section: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).apply {
            set(UsageEvent.CommonEventData.type, "all")
            set(UsageEvent.CommonEventData.nav_from, section)
            submit()
        }

        if (showRearrangeHint && !AppPreferences.sharedPreferences.getBoolean("has_show_rearrange_hint", false)) {
            Observable.timer(1, TimeUnit.SECONDS)
                    .mainThread()
                    .doOnNext(::showRearrangeHintNow)
                    .bindToView(frameLayout)
                    .subscribe()
        }
    }

    // The tooltip lasts 6000 ms or until touched. The flag written right after it makes later
    // calls to setTitleAndButton skip the hint.
    private fun showRearrangeHintNow(l: Long) {
        TooltipBuilder
                .with(flipboardActivity)
                .text(StringRes.toc_rearrange_hint)
                .duration(6000L)
                .dismissOnTouch(true)
                .into(frameLayout)

        val preferences = AppPreferences.sharedPreferences
        val editor = preferences.edit()
        editor.putBoolean("has_show_rearrange_hint", true)
        editor.apply()
    }

    // Compares the displayed list before and after applyFilter, matching sections by remoteId.
    private class SectionDiffCallback(private val oldList: List<Section>, private val newList: List<Section>, private val titlesChanged: Boolean) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * Two sections count as the same item when their remoteId values are equal.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val section1 = oldList.getOrNull(oldItemPosition)
            val sectionId1 = section1?.remoteId

            val section2 = newList.getOrNull(newItemPosition)
            val sectionId2 = section2?.remoteId

            return sectionId1 == sectionId2
        }

        /**
         * DiffUtil calls this only for pairs already matched, so it reports equal content unless
         * titlesChanged, which forces every matched tile to rebind.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return when (titlesChanged) {
                true -> false
                else -> areItemsTheSame(oldItemPosition, newItemPosition)
            }
        }
    }

    // ALL turns off category filtering; the other values are the results of getCategory.
    enum class TocCategory {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES,
        OTHER
    }

    // USER_DEFINED keeps the order of the user's list; ALPHABETICAL sorts by display title.
    enum class TocSortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    // Holds the filter state outside the view. applyFilter reads its current values and writes
    // back the applied ones, and isReorderable gates dragging and the move-to-top item.
    interface TocModel {
        var searchText: CharSequence
        var sortOrder: TocSortOrder
        var category: TocCategory
        var isFiltered: Boolean

        val isReorderable: Boolean
    }

    // Binds tiles from sectionsToDisplay and handles drag callbacks from the touch helper.
    inner class TocAdapter : RecyclerView.Adapter<TocAdapter.TocTileHolder>(), ItemTouchCallback.Listener {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TocTileHolder {
            return TocTileHolder(parent)
        }

        override fun onBindViewHolder(holder: TocTileHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return sectionsToDisplay.size
        }

        /**
         * Dragging needs a reorderable model. When cover stories are shown, the tile at position 0
         * can never be dragged.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            return model.isReorderable && (!showCoverStories || viewHolder.adapterPosition > 0)
        }

        /**
         * Saves a finished move to the current user's list. When cover stories are hidden, the
         * display omits the user's first entry, so each position is shifted by one: a display move
         * from 2 to 0 becomes 3 to 1.
         */
        override fun onItemMove(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (fromPosition != toPosition) {
                val from = if (!showCoverStories) fromPosition + 1 else fromPosition
                val to = if (!showCoverStories) toPosition + 1 else toPosition
                FlipboardManager.instance.currentUser.moveSection(from, to, false)
            }
        }

        /**
         * Reports true for any state other than idle, including swipes.
         */
        override fun onDragStateChanged(state: Int) {
            onDragStateChanged?.invoke(state != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        /**
         * Runs while the dragged tile passes over another. It moves the item in both local lists
         * and notifies the adapter, so tiles shift during the drag before onItemMove saves the
         * result.
         */
        override fun onDragHover(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.adapterPosition
            val to = hoverOverViewHolder.adapterPosition

            sections.add(to, sections.removeAt(from))
            sectionsToDisplay.add(to, sectionsToDisplay.removeAt(from))
            notifyItemMoved(from, to)
        }

        inner class TocTileHolder(parent: ViewGroup) : RecyclerView.ViewHolder(GridTileView(parent.context)) {
            /**
             * Placeholder colors cycle by position: position 5 uses 5 % 4 = 1, the second color.
             */
            private val placeholderIds = intArrayOf(PaletteRes.toc_tile_placeholder_1, PaletteRes.toc_tile_placeholder_2, PaletteRes.toc_tile_placeholder_3, PaletteRes.toc_tile_placeholder_4)
            private val tile = itemView as GridTileView
            private val optionsButton = tile.findViewById<View>(IdRes.toc_grid_tile_options)

            init {
                tile.setOnClickListener(::onTileClicked)
            }

            private fun onTileClicked(view: View) {
                // Does nothing until bind has set a section.
                tile.section?.let { section ->
                    if (overrideOnTileClick != null) {
                        overrideOnTileClick.invoke(section)
                    } else {
                        SectionLauncher.fromSection(section).open(flipboardActivity, navFrom)
                    }
                }
            }

            fun bind(position: Int) {
                // Clearing the image first keeps a recycled tile from showing the previous
                // section's picture.
                tile.imageView.clear()
                tile.placeholderResId = placeholderIds[position % placeholderIds.size]

                val section = sectionsToDisplay[position]
                tile.section = section
                optionsButton.setOnClickListener { onOptionsClicked(section, it) }
                // Cover stories tiles get no options button.
                optionsButton.visibility = if (section.isCoverStoriesFeed) View.GONE else View.VISIBLE
            }

            private fun onOptionsClicked(section: Section, view: View) {
                showSectionMenu(section, view)
            }

            fun showSectionMenu(section: Section, anchor: View) {
                val menu = PopupMenuWrapper(flipboardActivity, anchor)

                // Offered only when the tile is not already first among movable sections: with
                // cover stories shown, positions 2 and up qualify; when hidden, positions 1 and
                // up.
                val showRearrange = isReorderingEnabled && adapterPosition >= if (showCoverStories) 2 else 1
                if (model.isReorderable && showRearrange) {
                    menu.addItemWithId(StringRes.move_to_top) {
                        // Target index 1 places the section right after the user's first entry.
                        // The same one-place shift as in onItemMove applies when cover stories are
                        // hidden.
                        val from = if (showCoverStories) adapterPosition else adapterPosition + 1
                        FlipboardManager.instance.currentUser.moveSection(from, 1, false)
                    }
                }

                if (addHomeActions) {
                    // Adds the shared section actions to the same popup menu before the unfollow
                    // item.
                    SectionMenu.showSectionMenu(menu, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, "toc", false)
                }

                // When cover stories are shown, 3 sections enable unfollow and 2 do not. When
                // hidden, 2 enable it and 1 does not. alwaysAllowUnfollow bypasses the count.
                val enableUnfollow = alwaysAllowUnfollow || sections.size > if (showCoverStories) 2 else 1
                menu.addItemWithId(StringRes.unfollow, enableUnfollow) {
                    val dialog = AlertDialogFragment().apply {
                        setTitle(StringRes.unfollow_confirmation_title)
                        setMessage(formatString(flipboardActivity.getString(StringRes.unfollow_confirmation_message), section.displayTitle))
                        setPositiveButton(StringRes.unfollow)
                        setNegativeButton(StringRes.cancel)
                        setCallbacks(object : DialogCallbacks() {
                            override fun onPositiveClick(dialog: DialogFragment) {
                                // Runs only after the user confirms in the dialog.
                                FlipboardManager.instance.currentUser.unfollowSection(section, true, navFrom, null, null)
                            }
                        })
                    }
                    dialog.show(flipboardActivity, "unfollow_confirmation")
                }

                menu.show()
            }
        }
    }

    companion object
}
