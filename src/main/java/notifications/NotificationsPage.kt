/*
 * Presents the notifications popover: a list with pull-to-refresh, three filter toggles and an
 * empty-state view, showing one of the user's recent, social or content sections. A filter tap
 * calls applyFilter, which picks a section, and setSection swaps the item-event subscription and
 * refreshes. Section events arrive on the main thread and go to setSectionItems, which drops muted
 * and textless items, may append a load-more or network-error row and hands the list to the
 * adapter. setTitleAndButton applies the filters when the popover is shown, and hide stores a read
 * timestamp.
 */
package notifications

import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.EndlessScrollListener
import flipboard.gui.PopoverContent
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardSettings
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Section.SectionItemEvent
import flipboard.toolbox.usage.UsageEvent
import notifications.NotificationHandler
import app.R.color as ColorRes2
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import app.util.observeOnMainThread
import rx.ResultSubscriber
import app.feed.bindToView
import io.reactivex.rxjava3.disposables.Disposable

class NotificationsPresenter(private val activity: FlipboardActivity) : PopoverContent {

    /**
     * Shows the empty view when the adapter holds no rows, rechecked after full changes,
     * insertions and removals, the callbacks that change the count.
     */
    class EmptyStateObserver(private val view: View, private val page: NotificationsPresenter) :
        RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateEmptyState()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateEmptyState()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateEmptyState()
        }

        fun updateEmptyState() {
            // Load-more and network-error rows count as rows, so the empty view hides while either
            // is shown.
            view.visibility = if (page.adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    private val container = FrameLayout(activity)

    /**
     * The three sections are read once at construction, so they stay tied to the user signed in at
     * that moment.
     */
    private val recentSection = FlipboardManager.instance.currentUser.recentSection
    private val socialSection = FlipboardManager.instance.currentUser.socialSection
    private val contentSection = FlipboardManager.instance.currentUser.contentSection
    /**
     * Null until the first applyFilter; changed only by setSection.
     */
    var currentSection: Section? = null
        private set

    private val layoutManager = LinearLayoutManager(activity)
    private val adapter = NotificationsAdapter(activity)
    /**
     * Calls onLoadMore as the list scrolls; refresh resets it after clearing the list.
     */
    private val loadMoreListener =
        EndlessScrollListener(layoutManager) { onLoadMore() }
    private var sectionSubscription: Disposable? = null

    private val swipeRefresh: SwipeRefreshLayout
    private val recyclerView: RecyclerView
    private val clearFilter: View
    private val socialFilter: CompoundButton
    private val contentFilter: CompoundButton
    private val emptyText: TextView
    private val emptySubtext: TextView
    /**
     * Push flag from the last setSectionItems call; while true, updateBadge clears the app badge.
     */
    private var pushPending = false

    /**
     * Inflates without attaching and adds the result to container last, so container is the view
     * the popover shows.
     */
    init {
        val contentView = activity.layoutInflater.inflate(LayoutRes.notifications_page, container, false)
        swipeRefresh = contentView.findViewById(IdRes.swipe_container)
        recyclerView = contentView.findViewById(IdRes.notifications_list)
        clearFilter = contentView.findViewById(IdRes.notifications_filter_clear)
        socialFilter = contentView.findViewById(IdRes.notifications_filter_social)
        contentFilter = contentView.findViewById(IdRes.notifications_filter_content)
        emptyText = contentView.findViewById(IdRes.notifications_empty_text)
        emptySubtext = contentView.findViewById(IdRes.notifications_empty_subtext)
        swipeRefresh.isEnabled = true
        swipeRefresh.setOnRefreshListener { refresh() }
        swipeRefresh.setColorSchemeResources(ColorRes2.refresh_indicator)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        val emptyStateView = contentView.findViewById<View>(IdRes.empty_view)
        adapter.registerAdapterDataObserver(EmptyStateObserver(emptyStateView, this))
        recyclerView.addOnScrollListener(loadMoreListener)
        contentView.findViewById<View>(IdRes.notifications_settings).setOnClickListener { onPreferencesClick(it) }
        contentView.findViewById<View>(IdRes.notifications_refresh).setOnClickListener { onRefreshClick(it) }
        clearFilter.setOnClickListener { onClearFilterClick(it) }
        socialFilter.setOnClickListener { onSocialFilterClick(it) }
        contentFilter.setOnClickListener { onContentFilterClick(it) }
        container.addView(contentView)
    }

    override val view: View get() = container

    /**
     * Gets only events that pass isSectionEvent. A non-paging Loading shows the spinner.
     * MiddleMarker marks every section item read, zeroes the unread count and shows the items with
     * push equal to hasContent. Error, the remaining case, shows the items with push false.
     * Example: a MiddleMarker on an empty section passes false, so the badge is not cleared.
     */
    private fun onSectionEvent(section: Section, itemsEvent: SectionItemEvent) {
        when {
            itemsEvent is SectionItemEvent.Loading -> {
                // Loading for the next page leaves the pull-to-refresh spinner off.
                if (!itemsEvent.loadMore) {
                    setRefreshing(true)
                }
            }
            itemsEvent is SectionItemEvent.MiddleMarker -> {
                var hasContent = true
                val sectionItems = section.items
                if (!sectionItems.isEmpty()) {
                    FlipboardManager.instance.markItemsRead(section, sectionItems)
                    FlipboardManager.instance.currentUser.setUnreadCount(0)
                } else {
                    hasContent = false
                }
                setSectionItems(section, hasContent)
                setRefreshing(false)
            }
            else -> {
                setSectionItems(section)
                setRefreshing(false)
            }
        }
    }

    private fun updateBadge() {
        if (pushPending) {
            NotificationHandler.clearBadge(activity)
        }
    }

    /**
     * Loads the next page of [NotificationsPresenter] items when the user scrolls to the bottom of the list
     */
    private fun onLoadMore() {
        // The local name shadows the property, fixing its value for this call; paging needs items
        // already present, so an empty list never loads more.
        currentSection?.let { currentSection ->
            if (currentSection.hasItems()) {
                FeedUpdater.loadMore(currentSection, false)
            }
        }
    }

    /**
     * Asks FeedUpdater to refetch with the configured fetch-limit override. If an update starts,
     * the list is cleared, paging reset, the spinner shown and the list scrolled up.
     */
    fun refresh() {
        currentSection?.let { currentSection ->
            if (FeedUpdater.updateSectionWithOptions(
                    section = currentSection,
                    wasAutoRefresh = false,
                    isNgl = false,
                    limitOverride = FlipboardSettings.config.notificationFetchLimitOverride
                )
            ) {
                adapter.updateItems(
                    section = currentSection, newItems = emptyList()
                )
                loadMoreListener.reset()
                setRefreshing(true)
                scrollToTop()
            }
            // Runs on both paths, so the list shows whatever items the section holds now, with
            // push false.
            setSectionItems(currentSection, false)
        }
    }

    /**
     * Example: with social off and no visible items, the list is one network-error row; with
     * social on, 5 visible items and the section not exhausted, it is those 5 plus a load-more
     * row. An empty list never gets load-more.
     */
    private fun setSectionItems(section: Section, push: Boolean = false) {
        var newItems = filterItems(section.items)
        if (newItems.isEmpty() && !FlipboardManager.instance.networkManager.socialEnabled) {
            newItems = newItems + NotificationItemModel.createNetworkError()
        } else if (!section.isExhausted && !newItems.isEmpty() && FlipboardManager.instance.networkManager.socialEnabled) {
            newItems = newItems + NotificationItemModel.createLoadMore()
        }
        adapter.updateItems(section, newItems)
        // Stored before updateBadge reads it; defaults to false.
        pushPending = push
        updateBadge()
    }

    private fun onPreferencesClick(view: View) {
        FLPreferenceActivity.LAUNCHER.launch(activity, FLPreferenceActivity.SettingsScreen.PushNotifications)
    }

    private fun onRefreshClick(view: View) {
        refresh()
    }

    /**
     * Unchecking both toggles makes applyFilter fall through to the recent section.
     */
    private fun onClearFilterClick(filterButton: View) {
        socialFilter.isChecked = false
        contentFilter.isChecked = false
        val result = applyFilter()
        trackFilterTap(filterButton, result)
    }

    private fun onSocialFilterClick(filterButton: View) {
        val result = applyFilter()
        trackFilterTap(filterButton, result)
    }

    private fun onContentFilterClick(filterButton: View) {
        val result = applyFilter()
        trackFilterTap(filterButton, result)
    }

    /**
     * Social wins when both toggles are checked. Each branch sets the clear button and the empty
     * texts before switching. Returns false when the chosen section is already current.
     */
    private fun applyFilter(): Boolean {
        val targetSection: Section
        when {
            socialFilter.isChecked -> {
                clearFilter.visibility = View.VISIBLE
                emptyText.setText(StringRes.notifications_social_empty)
                emptySubtext.setText(StringRes.notifications_empty_hint)
                targetSection = socialSection
            }
            contentFilter.isChecked -> {
                clearFilter.visibility = View.VISIBLE
                emptyText.setText(StringRes.notifications_content_empty)
                emptySubtext.setText(StringRes.notifications_content_empty_hint)
                targetSection = contentSection
            }
            else -> {
                clearFilter.visibility = View.GONE
                emptyText.setText(StringRes.notifications_recent_empty)
                emptySubtext.setText(StringRes.notifications_empty_hint)
                targetSection = recentSection
            }
        }
        return setSection(targetSection)
    }

    /**
     * Any section other than social or content, null included, is logged as recent.
     */
    private fun trackEntry() {
        val targetIdDataType = when (currentSection) {
            socialSection -> UsageEvent.EventDataType.notification_social
            contentSection -> UsageEvent.EventDataType.notification_content
            else -> UsageEvent.EventDataType.notification_recent
        }
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general
        )
            .set(UsageEvent.CommonEventData.type, targetIdDataType)
            .submit()
    }

    /**
     * Logs the tapped control, matched by identity, the section in place after the filter ran, and
     * whether the section changed; an unknown view gives a null type.
     */
    private fun trackFilterTap(view: View, result: Boolean) {
        val filterDataType: UsageEvent.EventDataType? = when {
            view === clearFilter -> UsageEvent.EventDataType.notification_clear
            view === socialFilter -> UsageEvent.EventDataType.notification_social
            view === contentFilter -> UsageEvent.EventDataType.notification_content
            else -> null
        }
        val targetIdDataType = when (currentSection) {
            socialSection -> UsageEvent.EventDataType.notification_social
            contentSection -> UsageEvent.EventDataType.notification_content
            else -> UsageEvent.EventDataType.notification_recent
        }
        UsageEvent.create(
            UsageEvent.EventAction.tap_action,
            UsageEvent.EventCategory.general
        )
            .set(UsageEvent.CommonEventData.type, filterDataType)
            .set(UsageEvent.CommonEventData.target_id, targetIdDataType)
            .set(UsageEvent.CommonEventData.success, result)
            .submit()
    }

    /**
     * Keeps order, drops muted items and those with null or empty text, then wraps each as an ITEM
     * row.
     */
    private fun filterItems(novel: List<FeedItem>) =
        novel.filter { !FlipboardManager.instance.currentUser.isItemMuted(it, true) }
            .filter { item -> item.text?.isNotEmpty() == true }
            .map { NotificationItemModel.createItem(it) }

    /**
     * Switching stores the section, drops the old event subscription and, for a non-null section,
     * subscribes to its item events, bound to the container view, filtered and delivered on the
     * main thread, then refreshes. Entry is logged on every switch.
     */
    private fun setSection(section: Section?): Boolean {
        if (currentSection != null && currentSection == section) {
            return false
        }
        currentSection = section
        // Disposing first stops events of the old section from reaching onSectionEvent after the
        // switch.
        sectionSubscription?.dispose()
        sectionSubscription = null
        if (section != null) {
            val itemEvents = section.itemEventBus.events()
                .bindToView(container)
                .filter { isSectionEvent(it) }
            sectionSubscription = itemEvents
                .observeOnMainThread()
                .doOnNext {
                    onSectionEvent(
                        section = section,
                        itemsEvent = it
                    )
                }
                .subscribeWith(ResultSubscriber())
            // refresh reads currentSection, which is set above.
            refresh()
        } else {
            // section() returns currentSection, null here, and the list is emptied.
            adapter.updateItems(section(), emptyList())
        }
        trackEntry()
        return true
    }

    /**
     * Only Loading, MiddleMarker and Error events reach onSectionEvent; all others are dropped.
     */
    private fun isSectionEvent(itemsEvent: SectionItemEvent): Boolean {
        return itemsEvent is SectionItemEvent.Loading || itemsEvent is SectionItemEvent.MiddleMarker || itemsEvent is SectionItemEvent.Error
    }

    fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }

    /**
     * A push_notification button id forces the social filter on. Entry is logged here only when a
     * section is already set; a switch inside applyFilter logs its own entry.
     */
    override fun setTitleAndButton(title: String?, buttonId: String?) {
        updateBadge()
        if (buttonId == "push_notification") {
            socialFilter.isChecked = true
            contentFilter.isChecked = false
        }
        currentSection?.let { trackEntry() }
        applyFilter()
    }

    /**
     * Gives the adapter the creation date of the section's first item as the newest read
     * timestamp; does nothing without a section or items.
     */
    override fun hide() {
        currentSection?.let {
            var lastItem: FeedItem? = it.items.firstOrNull()
            if (lastItem != null) {
                adapter.updateNewestReadTimestamp(lastItem.dateCreated)
            }
        }
    }

    /**
     * Maps visible rows, first to last visible position, to their feed items and removes nulls
     * from load-more or error rows. Example: rows 3 to 7 visible with row 7 a load-more gives 4
     * items. No visible row gives an empty list.
     */
    val feedItems: List<FeedItem> get() {
        val items = adapter.getItems().map { it.notificationItem }
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return emptyList()
        return items.subList(first, layoutManager.findLastVisibleItemPosition() + 1).filterNotNull()
    }

    fun section(): Section? = currentSection

    /**
     * Stops section events reaching this presenter; currentSection keeps its value.
     */
    fun disposeSubscription() {
        sectionSubscription?.dispose()
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }
}
