/*
 * Builds a five-tab bottom navigation screen. Each tab pairs a presenter, whose view sits in a
 * ViewFlipper, with a tab item in the bottom bar, and is stored under an index from 0 to 4. The
 * init block adds the views in map order, so each index is also the flipper child that selectPage
 * shows, and it restores the selected index from the shared view model. Tab taps, back presses and
 * navigateTo all go through selectPage. It either switches pages or, when the page is already
 * current, passes the tap to that presenter as a reselect.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import app.drawer.TocView
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.ProfileView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.method
import flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from
import flipboard.toolbox.usage.UsageEvent.CommonEventData.type
import flipboard.toolbox.usage.UsageEvent.EventAction.tap_action
import flipboard.toolbox.usage.UsageEvent.EventCategory.general
import flipboard.toolbox.usage.UsageEvent.EventDataType.home_tab
import notifications.NotificationsPresenter
import app.R
import search.SearchPresenter

/**
 * initialTargetSubTabId goes only to the search presenter, and initialNavFrom only to the first
 * selectPage in init; model.bottomNavPage must hold an index from 0 to 4 or construction fails.
 */
class BottomNavUi(
        activity: FlipboardActivity,
        private val model: HomeCarouselActivity.HomeViewModel,
        homeCarouselPresenter: HomeCarouselView,
        initialTargetSubTabId: String?,
        initialNavFrom: String) {

    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
    private val viewFlipper = contentView.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)

    private val bottomNavContainer = contentView.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)

    private val tocPresenter = TocView(activity, model, true)
    private val searchPresenter = SearchPresenter(activity, viewFlipper, initialTargetSubTabId)
    /**
     * Declared lazily, but the pages map reads notificationsPage during construction, which builds
     * this presenter and its page at that point.
     */
    private val notificationsPresenterLazy = lazy { NotificationsPresenter(activity) }
    private val notificationsPresenter by notificationsPresenterLazy
    private val profilePresenter = ProfileView(activity)

    private val homePage = BottomNavPage("home",
            homeCarouselPresenter,
            BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_home, R.string.bottom_nav_home))
    private val tocPage = BottomNavPage("toc",
            tocPresenter,
            BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_toc, R.string.bottom_nav_toc))
    private val searchPage = BottomNavPage("search",
            searchPresenter,
            BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_search, R.string.bottom_nav_search))
    private val notificationsPageLazy = lazy {
        BottomNavPage("notifications",
                notificationsPresenter,
                BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_notifications, R.string.bottom_nav_notifications)
        )
    }
    private val notificationsPage by notificationsPageLazy
    private val profilePage = BottomNavPage("profile",
            profilePresenter,
            BottomNavItemViewHolder(activity, bottomNavContainer, R.drawable.bottom_nav_profile, R.string.bottom_nav_profile))

    /**
     * mapOf keeps insertion order, so init adds flipper children in key order and each key equals
     * the child index selectPage displays; reordering entries changes what a key and
     * model.bottomNavPage refer to.
     */
    private val pages = mapOf(
            0 to homePage,
            1 to tocPage,
            2 to searchPage,
            3 to notificationsPage,
            4 to profilePage)

    /**
     * Home is only a placeholder here; init replaces it through a forced selectPage, which does
     * not hide this never-shown page.
     */
    private var currentPage = pages.values.first()

    /**
     * @return The feed items of the current page, if it has any.
     */
    val feedItems: List<FeedItem>?
        get() = when (val presenter = currentPage.presenter) {
            is HomeCarouselView -> presenter.feedItems
            is NotificationsPresenter -> presenter.feedItems
            else -> null
        }

    /**
     * A home page with no current section id falls back to bottom_nav_page_unknown.
     */
    val currentPageName: String
        get() = when (val presenter = currentPage.presenter) {
            is HomeCarouselView -> presenter.currentSectionId ?: "bottom_nav_page_unknown"
            is TocView -> "bottom_nav_page_toc"
            is SearchPresenter -> "bottom_nav_page_search"
            is NotificationsPresenter -> "bottom_nav_page_notifications"
            is ProfileView -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }

    val currentSection: Section?
        get() = when (val presenter = currentPage.presenter) {
            is HomeCarouselView -> presenter.currentSection
            is NotificationsPresenter -> presenter.currentSection
            else -> null
        }

    /**
     * Custom handling for a back press.
     */
    fun handleBack(): Boolean {
        // Returns whether the press was consumed. Home decides for itself; any other page switches
        // to home (index 0), hiding the current page, and always reports the press as consumed.
        return when (val presenter = currentPage.presenter) {
            is HomeCarouselView -> presenter.onBackPressed()
            else -> {
                pages[0]?.let { selectPage(0, it, false, null, null) }
                true
            }
        }
    }

    fun refreshNotifications() {
        notificationsPresenter.refresh()
    }

    /**
     * A count of 0 hides the dot with GONE; 1 or more shows it.
     */
    private fun onNotificationsCountChanged(notificationsCount: Int) {
        pages[3]?.bottomNavViewHolder?.setDotVisible(notificationsCount > 0)
    }

    init {
        for ((k, page) in pages) {
            viewFlipper.addView(page.presenter.view)
            page.bottomNavViewHolder.itemView.setOnClickListener {
                onTabClicked(page, k, it)
            }
            bottomNavContainer.addView(page.bottomNavViewHolder.itemView)
        }
        val initialIndex = model.bottomNavPage
        // requireNotNull throws IllegalArgumentException when the stored index is not a key, for
        // example 5 or -1.
        val initialPage = requireNotNull(pages[initialIndex]) { "Invalid page index: $initialIndex" }
        // force=true takes the switch branch even when the stored index is 0 and the placeholder
        // is already home, so the tab is activated and setTitleAndButton runs for the first page.
        selectPage(initialIndex, initialPage, true, null, initialNavFrom)
        NotificationBadgeBinder.bindNotificationsCount(activity, ::onNotificationsCountChanged)
    }

    /**
     * Handles a click on the page that is already selected.
     */
    private fun reselectPage(page: BottomNavPage, targetSubTabId: String?) {
        // A repeat tap on home acts as a back press, and search receives targetSubTabId, which is
        // null on a plain tap; the other pages scroll to top or refresh.
        when (val presenter = page.presenter) {
            is HomeCarouselView -> presenter.onBackPressed()
            is TocView -> presenter.scrollToTop()
            is SearchPresenter -> presenter.selectSubTab(targetSubTabId)
            is NotificationsPresenter -> presenter.scrollToTop()
            is ProfileView -> presenter.refreshCurrentGrid()
        }
    }

    /**
     * Selects the page at the given index.
     */
    private fun selectPage(index: Int, page: BottomNavPage, force: Boolean, targetSubTabId: String?, navFrom: String?) {
        if (!force && page == currentPage) {
            reselectPage(currentPage, targetSubTabId)
        } else {
            currentPage.bottomNavViewHolder.setActive(false)
            // Only non-forced switches hide the outgoing presenter; the forced call from init has
            // no shown page to hide.
            if (!force) {
                currentPage.presenter.hide()
            }
            currentPage = page
            model.bottomNavPage = index
            page.bottomNavViewHolder.setActive(true)
            // A null navFrom, as from tab taps and handleBack, is reported as bottom_nav.
            page.presenter.setTitleAndButton(targetSubTabId, navFrom ?: "bottom_nav")
            viewFlipper.displayedChild = index
        }
    }

    private fun onTabClicked(page: BottomNavPage, index: Int, v: View) {
        // Log usage.
        if (page != currentPage) {
            val event = UsageEvent.create(tap_action, general)
            event[type] = home_tab
            event[method] = page.pageKey
            event[nav_from] = currentPage.pageKey
            event.submit(true)
        }

        selectPage(index, page, false, null, null)
    }

    /**
     * Performs an explicit selection of a given bottom navigation tab.
     * If the given tab is already active, it is reselected.
     *
     * @param index          index of the page to be selected.
     * @param targetSubTabId optional, used by the search page to select its subtab.
     * @param navFrom        where this navigation is coming from.
     */
    fun navigateTo(index: Int, targetSubTabId: String?, navFrom: String?) {
        // An index outside 0 to 4 is ignored.
        pages[index]?.let { selectPage(index, it, false, targetSubTabId, navFrom) }
    }

    fun showEducationIfNeeded(tryShowEdu: (View) -> Boolean): Boolean {
        // Passes the profile tab item to the caller as the anchor for an education view and
        // returns the callback's answer unchanged.
        val targetDotPosition = profilePage.bottomNavViewHolder.itemView
        return tryShowEdu(targetDotPosition)
    }

    fun getTocView() = tocPage.bottomNavViewHolder.itemView

    private class BottomNavPage(val pageKey: String, val presenter: PopoverContent, val bottomNavViewHolder: BottomNavItemViewHolder)

    private class BottomNavItemViewHolder(context: Context,
                                          parent: ViewGroup,
                                          iconResId: Int,
                                          descriptionResId: Int) {

        /**
         * Inflated with the bar as parent for layout params but not attached; BottomNavUi's init
         * adds it.
         */
        val itemView: View = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)

        private val iconView = itemView.findViewById<ImageView>(R.id.bottom_nav_view_icon)

        private val dotView = itemView.findViewById<View>(R.id.bottom_nav_view_dot)

        private val bottomLineView = itemView.findViewById<View>(R.id.bottom_nav_view_bottom_line)

        init {
            iconView.setImageResource(iconResId)
            iconView.alpha = .32f
            iconView.contentDescription = context.getString(descriptionResId)
        }

        fun setActive(active: Boolean) {
            iconView.isSelected = active
            iconView.alpha = if (active) 1f else .32f
            // INVISIBLE keeps the line's space, so the item does not shift between states, unlike
            // the dot, which uses GONE.
            bottomLineView.visibility = if (active) View.VISIBLE else View.INVISIBLE
        }

        fun setDotVisible(visible: Boolean) {
            dotView.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
