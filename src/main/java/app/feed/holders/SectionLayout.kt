/*
 * Runs one section's feed screen: a vertical RecyclerView inside a page wrapper, with an optional
 * action bar above it and letterbox margins on large screens. The section's item event stream
 * feeds the adapter. A fresh load clears the rows and resets ad pacing, new items are appended as
 * they arrive, and the finish step adds end-of-feed actions and prefetches nearby content.
 * Downward scrolling moves selectedIndex, the furthest row already handled. It reports ads that
 * have come into view, counts content pages since the last ad and asks the ad manager for more. Ad
 * requests are held back while CCPA or GDPR consent is pending and are retried when a consent
 * event arrives. onCreate must run to wire these subscriptions and to start loading or restoring,
 * and onDestroy releases the placed ads.
 */
package app.feed.holders

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.AdFlags
import analytics.createSectionTapEvent
import analytics.submitAdPlacementEvent
import com.flipboard.data.models.ValidSectionLink
import app.bridge.CcpaConsent
import app.bridge.GdprConsentManager as GdprConsent
import app.settings2.FeatureFlagsFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import app.feed.ActionSheet as OverflowMenu
import flipboard.gui.SpaceItemDecoration
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.board.BoardCustomizePresenter as PersonalizeDialog
import flipboard.gui.board.MagazineRefresher as PersonalizeNavigator
import flipboard.gui.board.ScrollableSectionView
import flipboard.gui.board.inviteContributors
import flipboard.gui.board.openMagazineEditor
import flipboard.gui.section.SectionNavigation as ActionSource
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedActionsListenerAlt as FlipTarget
import flipboard.gui.section.SectionViewUsageTracker as SectionUsageTracker
import flipboard.gui.section.SheetConfig as ShareTarget
import flipboard.gui.section.SimilarArticleHandler
import flipboard.gui.section.SubsectionPicker
import flipboard.gui.section.openItem as openFeedItem
import app.feed.holders.showUnfollowDialog
import flipboard.gui.viewHolders
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager as AdPlacementManager
import flipboard.service.AdManager2 as FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.PrefetchRequest
import flipboard.service.prefetcher
import flipboard.service.Section
import flipboard.service.SectionLoadTracker
import flipboard.service.UserManager
import flipboard.service.UserManager as User
import flipboard.service.FeedUpdater.updateFeed as refreshSection
import flipboard.toolbox.usage.UsageEvent
import app.util.ActivityTracker as AppStateHelper
import helpers.getListDensity
import app.util.DimensionUtils
import app.util.getThemeData as getThemeColor
import app.util.observeOnIo as onIoThread
import app.util.observeOnMainThread as onMainThread
import app.util.DimensionUtils.pxToDp
import app.R
import rx.ResultSubscriber
import quaravan.QuaraVanView
import flipboard.gui.section.isEndOfFeed
import app.feed.SectionHolder as LayoutModel
import app.feed.Logger
import utilities.Navigator
import app.feed.SectionActions
import app.feed.getActivity
import app.util.bindTo
import app.feed.Navigator.openZenveVik as launchComposer
import app.feed.FlipboardLauncher.openFlipboard as launchMainApp
import app.feed.recordException as reportError
import helpers.showSnackbar as showErrorMessage
import java.util.TreeMap
import kotlin.math.max

/**
 * Takes the layout model, which holds per-section saved scroll positions, section view trackers,
 * navFrom and the preselected-item flag. The optional parent section, subsections and callback are
 * set when this section is shown as a subsection of another.
 */
class SectionLayout(
    private val activity: FlipboardActivity,
    model: LayoutModel,
    section: Section,
    navFrom: String,
    private val showReadMoreOnFlipboardButton: Boolean,
    private val isInHomeCarousel: Boolean,
    private val headerHeight: Int = 0,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val parentSection: Section? = null,
    private val subsections: List<ValidSectionLink>? = null,
    subsectionsBarState: QuaraVanView.ParcelableHolder? = null,
    navFromSection: Section? = null,
    navFromItem: FeedItem? = null,
    hideActionBar: Boolean = false,
    navFromFilter: UsageEvent.Filter? = null
) : ScrollableSectionView(section, model, navFrom) {

    companion object {
        /**
         * Every debug message in this class is gated on this logger being enabled, so building
         * those strings costs nothing when it is off.
         */
        private val LOG = Logger.create("curated package")
    }

    /**
     * Scoped to the hosting activity through the viewModels delegate; the overflow menu's share
     * and flip actions go through it.
     */
    private val feedActionsViewModel: FeedActionsViewModel by activity.viewModels()

    interface AdListener2 {
        fun onAdClicked(ad: Ad)
        fun onAdBound(ad: Ad, view: View)
        fun onSessionEnded(ad: Ad)
        fun onSessionBegun(ad: Ad)
    }

    /**
     * The two callbacks read adapter, which is initialized after this property, so the manager can
     * use them only once construction has finished.
     */
    private val adManager: AdPlacementManager = AdPlacementManager(
        activity,
        false,
        adQueryConfig = AdFlags(),
        getPlacedAds = ::getPlacedAds,
        tryToPlaceAd = ::tryToPlaceAd
    )

    private val feedConfig = section.nglFeedConfig

    private val adHelper = PackageAdHelper(activity, adManager)

    private val listDensity = getListDensity()
    /**
     * The space one screen of feed gets. Example with a 2000 px screen, 100 px top margin, 50 px
     * header and 150 px bottom margin: the carousel case gives 2000 - 100 - 50 - 150 = 1700.
     * Outside the carousel, with a 150 px action bar and the same header, it gives 2000 - 150 - 50
     * = 1800.
     */
    private val viewportHeight = if (isInHomeCarousel) {
        DimensionUtils.getScreenHeight() -
            activity.resources.getDimensionPixelSize(R.dimen.home_carousel_top_margin) -
            headerHeight -
            activity.resources.getDimensionPixelSize(R.dimen.home_carousel_bottom_margin)
    } else {
        DimensionUtils.getScreenHeight() -
            activity.resources.getDimensionPixelSize(R.dimen.action_bar_height) -
            headerHeight
    }

    /**
     * A single vertical, non-reversed layout manager is shared by the RecyclerView, the snap
     * helper and all the scroll and ad position math below.
     */
    override val layoutManager: LinearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    /**
     * Usage tracker for this view. It records whether the view sits in the home carousel and where
     * the user came from, whether a parent section, an item or a filter.
     */
    override val sectionState: SectionUsageTracker = SectionUsageTracker(
        true,
        isInHomeCarousel,
        parentSection,
        navFromSection,
        navFromItem,
        navFromFilter
    )

    /**
     * Owns the RecyclerView, the swipe-refresh layout and the floating view coordinator that ad
     * placement uses; init() is called in onCreate.
     */
    private val pageWrapper = ActivePageRecyclerViewWrapper(activity)
    @SuppressLint("InflateParams")
    private val actionBar =
        if (isInHomeCarousel || hideActionBar) {
            null
        } else {
            // Each button routes to a private handler below, passing this bar so the handler can
            // reach the activity and context.
            SectionActionBar(activity).apply {
                backButton.setOnClickListener { onBackClicked(model, this, it) }
                flipboardButton.setOnClickListener { onFlipboardClicked(this, it) }
                sectionTitleView.setOnClickListener { onSectionTitleClicked(this@SectionLayout, this, section, it) }
                shareButton.setOnClickListener { onShareClicked(this@SectionLayout, it) }
                flipButton.setOnClickListener { onFlipClicked(this@SectionLayout, it) }
                zenveVikButton.setOnClickListener { onZenveVikClicked(section, this, it) }
                personalizeButton.setOnClickListener { onPersonalizeClicked(this@SectionLayout, section, this, it) }
                setNavFrom("layout")
                bindSection(section, parentSection, subsections, showReadMoreOnFlipboardButton)
                overflowButton.setOnClickListener { onOverflowClicked(this, section, it) }
            }
        }
    /**
     * Stacks the action bar, at the fixed action-bar height, above the page wrapper, which takes
     * the remaining space.
     */
    private val contentLayout =
        LinearLayout(activity).apply {
            this.setBackgroundColor(activity.getThemeColor(R.attr.backgroundPrimary))
            orientation = LinearLayout.VERTICAL
            if (actionBar != null) {
                addView(
                    actionBar,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.resources.getDimensionPixelSize(R.dimen.action_bar_height)
                )
                // Fades the section title out while the header scrolls away
                pageWrapper.onHeaderViewVisibilityChange = { top ->
                    actionBar.sectionTitleView.apply {
                        // Linear fade over the header's last 50 px. At top 0 the alpha is 1, at 25
                        // it is 0.5 and at 50 it is 0. Past 50 the title is made invisible, which
                        // keeps its layout space unlike gone.
                        if (top <= 50) {
                            this.alpha = (50f - top) / 50f
                            isVisible = true
                        } else {
                            this.alpha = 0f
                            isInvisible = true
                        }
                    }
                }
            }
            // In the carousel the feed is pushed down by the carousel top margin; otherwise it
            // starts right under the action bar.
            addView(
                pageWrapper,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    .apply { topMargin = if (isInHomeCarousel) resources.getDimensionPixelSize(R.dimen.home_carousel_top_margin) else 0 }
            )
        }

    /**
     * On large screens the content is capped at the maximum content width and centred in a frame
     * whose letterbox colour fills the sides.
     */
    private val rootView = if (FlipboardManager.instance.isLargeScreen) {
        FrameLayout(activity).apply {
            setBackgroundColor(activity.getThemeColor(R.attr.backgroundLetterbox))
            addView(
                contentLayout,
                FrameLayout.LayoutParams(
                    activity.resources.getDimensionPixelSize(R.dimen.max_content_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
    } else {
        contentLayout
    }

    /**
     * The highest last-visible row already processed for ads. -1 means nothing is processed yet,
     * and a fresh load resets it to -1.
     */
    private var selectedIndex = -1
    /**
     * Handles share, flip and muting for the subsections bar and the action bar. It gets
     * contentView, which already resolves to rootView because rootView is initialized above.
     */
    private val subsectionsBarController = SectionActions(
        activity,
        parentSection,
        section,
        onUserSelectedSubsection,
        model,
        navFromItem,
        contentView,
        ::notifyMutedSourcesChanged,
        "layout",
        SimilarArticleHandler(section, ::tryInsertSimilarArticle)
    )
    private val adapter =
        FeedAdapter(
            activity,
            layoutManager,
            adManager,
            section,
            parentSection,
            subsections,
            subsectionsBarState,
            subsectionsBarController,
            adHelper,
            feedConfig,
            isInHomeCarousel,
            listDensity,
            viewportHeight,
            sectionState
        )

    /**
     * Wires the shared layout manager and adapter into the wrapper's RecyclerView. The space
     * decoration leaves headerHeight of room at the top for the header.
     */
    override val recyclerView: RecyclerView = pageWrapper.recyclerView.apply {
        layoutManager = this@SectionLayout.layoutManager
        adapter = this@SectionLayout.adapter
        addItemDecoration(SpaceItemDecoration(RecyclerView.VERTICAL, headerHeight))
        addItemDecoration(this@SectionLayout.adapter.decoration)
        // Center snapping only runs behind its feature flag, and it only stops on rows that
        // FeedAdapter.isSnapPosition accepts.
        if (FeatureFlagsFragment.isCenterSnapEnabled()) {
            ItemSnapHelper { child ->
                FeedAdapter.isSnapPosition(this@SectionLayout.layoutManager.getPosition(child))
            }.attachTo(this)
        }

        // If the view is already laid out, the starting selectedIndex is taken at once. Otherwise
        // a one-shot listener removes itself on the first layout and takes it then, because before
        // layout findLastVisibleItemPosition has no rows to report.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            if (selectedIndex == -1) {
                selectedIndex = this@SectionLayout.layoutManager.findLastVisibleItemPosition()
            }
        } else {
            // Wait for the first layout pass before setting the selected index
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    if (selectedIndex == -1) {
                        selectedIndex = this@SectionLayout.layoutManager.findLastVisibleItemPosition()
                    }
                }
            })
        }
    }
    /**
     * Pull-to-refresh is off for local-only sections. The spinner offsets start at headerHeight
     * and end at the refresh distance plus headerHeight, so it appears below the header.
     */
    private val swipeRefresh =
        pageWrapper.swipeRefreshLayout.apply {
            if (section.isLocalOnly) {
                isEnabled = false
            }
            setColorSchemeResources(R.color.refresh_spinner)
            setOnRefreshListener { onPullRefresh(section) }
            setProgressViewOffset(
                false,
                headerHeight,
                activity.resources.getDimensionPixelSize(R.dimen.refresh_indicator_distance) + headerHeight
            )
        }

    /**
     * The feed items of the rows the adapter reports as visible, flattened in row order.
     */
    override fun getFeedItems(): List<FeedItem> = feedItemsOf(adapter.getVisibleRange())

    /**
     * Set when a load's Started event arrives. Before that, NewItem events only show the spinner,
     * and Finished adds all of section.items at once.
     */
    private var isFeedLoading = false
    /**
     * True when requestAds returned early for pending consent; the consent handlers only fetch
     * when it is set.
     */
    private var waitingForConsent = false
    /**
     * Content pages scrolled past since the last ad seen; it is reset when an ad comes into view
     * and on a fresh load, and passed to the ad manager for pacing.
     */
    private var adCounter = 0

    override val contentView: View
        get() = rootView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets up the page wrapper before the scroll listener and subscriptions below start using
        // its views.
        pageWrapper.init()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Runs only once scrolling stops and the view is active, so prefetching and
                // position saving happen once per fling, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive()) {
                    refreshBoardItems(adapter.getVisibleRange(5))

                    val itemHolder = adapter.getFirstVisibleItem()
                    // Stores the first visible item's id for this section, or null when there is
                    // none. A null entry counts as no saved position in the restore check below.
                    model.savedPositions[section] = itemHolder?.id
                    if (itemHolder != null) {
                        if (LOG.isEnabled) {
                            Log.d(logTag(LOG), "[${section.title}] save position at item: ${itemHolder.id} - ${itemHolder.legacyItem.title}")
                        }
                        // Lets every bound holder that implements ScrollAwareViewHolder react to
                        // the scroll coming to rest.
                        for (holder in viewHolders(recyclerView)) {
                            if (holder is ScrollAwareViewHolder) {
                                holder.onScrollIdle()
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Ad bookkeeping advances only on downward scrolls that reveal a row past
                // selectedIndex, so scrolling back up never reports an ad twice.
                if (dy > 0) {
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    if (lastVisibleItemPosition > selectedIndex) {
                        // For each ad between the processed index and the new last visible row,
                        // this counts an ad view for the section. It tracks a SKIPPED impression
                        // for "no-ad" placeholders and reports the ad's placement index and drift.
                        val adsForChecking = adManager.getAdsInRange(selectedIndex, false, lastVisibleItemPosition, true)
                        for (adHolder in adsForChecking.values) {
                            val ad = adHolder.ad
                            model.sectionViews[section]?.countAd()

                            if (ad.ad_type == "no-ad") {
                                adManager.trackImpression(
                                    adHolder.ad,
                                    adHolder.ad.impression_tracking_urls,
                                    FLAdManager.AdEvent2.SKIPPED
                                )
                            }
                            val adItem = findAdItem(adHolder)
                            // The index counts only content, ad and source rows. For rows [header,
                            // content, content, ad] the ad gets 2.
                            val adIndex = indexOfAdItem(adItem)
                            val drift = adItem.adDrift
                            ad.placementIndex = adIndex
                            ad.sectionId = section.remoteId
                            submitAdPlacementEvent(section, adIndex, adHolder.ad.getPosition() - 1, drift, adHolder.ad)

                            if (LOG.isEnabled) {
                                Log.d(logTag(LOG), "Ad placement usage event: Ad ${ad.getPosition() - 1} at index $adIndex, minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift")
                            }
                        }
                        // If any ad came into view, pacing restarts from it: adCounter is zeroed
                        // and only rows after that ad are counted below.
                        val latestAdIndexFound = adsForChecking.keys.lastOrNull() ?: -1
                        if (latestAdIndexFound > -1) {
                            adCounter = 0
                        }

                        // Picks the newly seen rows after both the last ad and the processed
                        // index. With selectedIndex 3, last visible 7 and no ad, rows 4 to 7 are
                        // taken, which is 4 rows. With an ad at 5, only rows 6 and 7 are taken.
                        // The cap keeps the start at most lastVisible, so an ad at 7 yields just
                        // row 7, which countAdPages then ignores.
                        val newItems = adapter.itemsCopy
                            .subList(
                                (max(latestAdIndexFound, selectedIndex) + 1).coerceAtMost(lastVisibleItemPosition),
                                lastVisibleItemPosition + 1
                            )

                        // Counts only content pages, then marks these rows as processed before
                        // asking for the next ad, so maybeFetchAd sees the new position and count.
                        adCounter += countAdPages(newItems)
                        selectedIndex = lastVisibleItemPosition
                        requestAds()
                    }
                }
            }
        })

        // Each time an activity starts, ads beyond the processed index are released. The
        // subscription lives as long as the RecyclerView.
        disposables.add(
            AppStateHelper.events
                .filter { it is AppStateHelper.ActivityEvent.ActivityStarted }
                .doOnNext { onAppStateChanged() }
                .bindTo(recyclerView)
                .subscribe()
        )

        // Edits to the current user's items update or remove the matching rows on the main thread.
        disposables.add(FlipboardManager.instance
            .currentUser
            .changeBus
            .events()
            .onMainThread()
            .doOnNext { onUserItemChanged(it) }
            .bindTo(contentView)
            .subscribeWith(ResultSubscriber()))

        // Only FollowingChanged events pass, so the action bar's follow button can be refreshed.
        disposables.add(UserManager.bus.events()
            .filter { it is FollowingChanged }
            .map { it as FollowingChanged }
            .onMainThread()
            .doOnNext { onFollowingChanged(it) }
            .bindTo(contentView)
            .subscribeWith(ResultSubscriber()))

        // A Started event drops the saved scroll position before handling, so a new load is not
        // scrolled to an item from the old one. Stream errors stop the spinner and show a message.
        disposables.add(section.itemEventBus.events()
            .onMainThread()
            .doOnNext { event ->
                if (event is Section.SectionItemEvent.Started) {
                    model.savedPositions.remove(section)
                }
                handleSectionEvent(event)
            }
            .doOnError { exception -> onFeedError(exception) }
            .bindTo(contentView)
            .subscribeWith(ResultSubscriber()))

        val savedPosition = model.savedPositions[section]
        // With a saved position, or for a local-only section, the existing items are replayed
        // through onRestoreEvent instead of loading from the network. Otherwise a load starts, and
        // its Boolean result sets the spinner.
        if (savedPosition != null || section.isLocalOnly) {
            if (LOG.isEnabled) {
                Log.d(logTag(LOG), "[${section.title}] try restore position at item: $savedPosition")
            }
            disposables.add(section.getExistingItems()
                .onMainThread()
                .doOnNext { onRestoreEvent(savedPosition, it) }
                .bindTo(contentView)
                .subscribeWith(ResultSubscriber()))
        } else {
            swipeRefresh.isRefreshing = refreshSection(section, false, true)
        }

        // Consent events are handled on the main thread; they only trigger a request when a previous
        // request was held back for consent.
        disposables.add(CcpaConsent.consentBus.events()
            .onMainThread()
            .doOnNext { onConsentReady() }
            .doOnError { reportError(it, null) }
            .subscribe())

        // Same handling as the CCPA subscription above; neither consent subscription is tied to a
        // view's lifetime, only to disposables.
        disposables.add(GdprConsent.consentBus.events()
            .onMainThread()
            .doOnNext { onGdprConsentReady(it) }
            .doOnError { reportError(it, null) }
            .subscribe())
    }

    override fun reportVisibleItems() {
        // Reports the currently visible rows to this section's view tracker, if the model has one.
        model.sectionViews[section]?.trackItems(adapter.getVisibleRange(), section, model.navFrom)
    }

    override fun onDestroy() {
        // Ads beyond the processed index are released before the manager itself is destroyed and
        // before the base class tears down.
        adManager.releaseAdsAfter(selectedIndex)
        adManager.destroy()
        super.onDestroy()
    }

    override fun onActivated() {
        super.onActivated()
        // On becoming active, the visible rows are tracked and content around them is prefetched,
        // since the idle-scroll path skips inactive views.
        updateSectionState(adapter.getVisibleRange())
        refreshBoardItems(adapter.getVisibleRange(5))
    }

    /**
     * The adapter's ads keyed by row index. TreeMap keeps the keys in ascending order, and rows
     * without an ad holder are skipped.
     */
    private fun getPlacedAds() = TreeMap<Int, FLAdManager.PlacedAd>().apply {
        adapter.itemsCopy.forEachIndexed { index, group ->
            (group as? AdContentItem<*>)?.adHolder?.let { ad ->
                put(index, ad)
            }
        }
    }

    /**
     * Read through a function reference, so the ad manager gets keys for selectedIndex at the
     * moment it asks.
     */
    private fun getBrandSafetyTargetingKeys(): BrandSafetyTargetingKeys = adapter.getBrandSafetyKeys(selectedIndex)

    /**
     * Returns -1 when the item is not among the content, ad and source rows.
     */
    private fun indexOfAdItem(packageAdItem: AdContentItem<*>): Int {
        return adapter.itemsCopy
            .filter { it is ContentPackageItem<*> || it is AdContentItem<*> || it is FeedItemsSource }
            .indexOf(packageAdItem)
    }

    private fun findAdItem(adHolder: FLAdManager.PlacedAd): AdContentItem<*> {
        // first() throws if no row holds this ad holder. The ads passed in come from the manager's
        // placed ads, which getPlacedAds reads from these rows.
        return adapter.itemsCopy.first { it is AdContentItem<*> && it.adHolder == adHolder } as AdContentItem<*>
    }

    // region Section Events

    private fun handleSectionEvent(event: Section.ItemEvent) {
        // Every event from both the live stream and the restore replay goes through here.
        when (event) {
            is Section.SectionItemEvent.Started -> {
                isFeedLoading = true
                // A fresh load wipes the rows and all ad pacing state; a load-more keeps both and
                // only appends.
                if (!event.isLoadingMore) {
                    adapter.clear()
                    // Must run before selectedIndex is reset, because it releases the ads placed
                    // after the old index.
                    adManager.releaseAdsAfter(selectedIndex)
                    selectedIndex = -1
                    adCounter = 0
                    pageWrapper.floatingViewCoordinator.reset()
                    adManager.resetPlacements()
                }
            }
            is Section.SectionItemEvent.MetadataChanged -> {
                // Magazines refetch their metadata; the action bar is then rebound in every case.
                if (section.isMagazine) {
                    section.refreshMetadata()
                }
                actionBar?.bindSection(section, parentSection, subsections, showReadMoreOnFlipboardButton)
            }
            is Section.SectionItemEvent.NewItem -> {
                if (isFeedLoading) {
                    // Items that toValidItem rejects are dropped; the rest are appended in arrival
                    // order.
                    event.item.toValidItem()?.let { adapter.addLoadedItem(it) }
                } else {
                    swipeRefresh.isRefreshing = true
                }
            }
            is Section.SectionItemEvent.Finished -> {
                // The spinner stops here. If no Started was seen, the whole item list is added in
                // one pass.
                swipeRefresh.isRefreshing = false
                if (!isFeedLoading) {
                    for (item in section.items) {
                        item.toValidItem()?.let { adapter.addLoadedItem(it) }
                    }
                }

                // Play a preselected item on the page open, if available
                section.items.firstOrNull()
                    ?.toValidItem()
                    ?.takeIf {
                        // Only the first item is checked, and model.preselectedItemOpened makes it
                        // open at most once per model. The open has no transition, and when the
                        // section holds just that single item the hosting activity finishes, since
                        // the list would show nothing more.
                        it.legacyItem.preselected && !model.preselectedItemOpened
                    }?.let {
                        model.preselectedItemOpened = true
                        openFeedItem(
                            it,
                            section,
                            0,
                            activity = activity,
                            wasPreselected = true,
                            viewToAnimateFrom = null,
                            navFrom = model.navFrom
                        )
                        activity.overridePendingTransition(0, 0)
                        if (section.items.size == 1 && section.isSingleItem()) {
                            activity.finish()
                        }
                    }

                // The package action rows are appended only once the section reports that the feed
                // has ended.
                if (section.isEndOfFeed) {
                    adapter.addPackageActions()
                }

                // Tracking is limited to the active view, but prefetching runs either way.
                if (isActive()) {
                    updateSectionState(adapter.getVisibleRange())
                }
                refreshBoardItems(adapter.getVisibleRange(5))
            }
            is Section.SectionItemEvent.Failed -> {
                // A failed load only stops the spinner; the rows already shown stay.
                swipeRefresh.isRefreshing = false
            }
            is Section.SectionItemEvent.Cleared -> Unit
            is Section.SectionItemEvent.LoadTiming -> SectionLoadTracker.trackLoad(section.contentType, section.remoteId, event.timing, isInHomeCarousel)
        }
    }

    private fun updateSectionState(adItems: List<PackageItem>) {
        model.sectionViews[section]?.trackItems(adItems, section, model.navFrom)
    }

    /**
     * Builds prefetch requests for the given rows' feed items, using the section's full-content
     * setting, and hands them to the shared prefetcher.
     */
    private fun refreshBoardItems(adItems: List<PackageItem>) {
        val boardItems = PrefetchRequest.build(feedItemsOf(adItems), false, section.prefetchFullContent)
        FlipboardManager.instance.prefetcher.prefetch(boardItems)
    }

    private fun onAppStateChanged() {
        // A paused section view tracker is resumed when the activity comes back.
        if (model.sectionViews[section]?.isPaused() == true) {
            model.sectionViews[section]?.resume()
        }
        // Ads placed after the processed index are released, and the row indices the manager
        // returns are removed from the adapter.
        val removedAdIndices = adManager.releaseAdsAfter(selectedIndex)
        adapter.removeItems(removedAdIndices)
    }

    private fun onUserItemChanged(event: User.ItemChange) {
        // Only updates and removals change rows; other change events are ignored.
        if (event is User.ItemUpdated) {
            adapter.updateItem(event.itemId, event.value)
        } else if (event is User.ItemRemoved) {
            adapter.removeItem(event.itemId)
        }
    }

    private fun onFollowingChanged(event: FollowingChanged) {
        // A subsection compares against its parent, because the action bar's follow button belongs
        // to the parent.
        val sectionToUpdate = parentSection ?: section
        if (sectionToUpdate.remoteId == event.section.remoteId) {
            actionBar?.updateFollowButton(sectionToUpdate)
        }
    }

    private fun tryInsertSimilarArticle(item: FeedItem) {
        item.toValidItem()?.let {
            // Inserts just below the last visible row; with 6 as the last visible row it goes in
            // at 7. When no rows are visible the position is -1, the index is 0, and nothing is
            // inserted.
            val scrollIndex = layoutManager.findLastVisibleItemPosition() + 1
            if (scrollIndex > 0) {
                LOG.info("Inserting item at $scrollIndex.")
                adapter.insertItem(it, scrollIndex)
            }
        }
    }

    private fun tryToPlaceAd(adHolder: FLAdManager.PlacedAd) {
        // The adapter places the ad using the first visible row and the processed index. Its
        // callback tells the manager the ad was placed so it can finish setup with the floating
        // view coordinator.
        adapter.placeAd(adHolder, adContext(), selectedIndex, pageWrapper.floatingViewCoordinator) {
            adManager.onAdPlaced(adHolder, section, pageWrapper.floatingViewCoordinator)
        }
    }

    // endregion

    // region Scrolling & Ads (See also `handleSectionEvent`)

    private fun requestAds() {
        val viewportWidth = recyclerView.width
        val viewportHeight = recyclerView.height
        // Nothing is requested before the list has been measured. No flag is set in that case, so
        // the next downward scroll tries again.
        if (viewportWidth > 0 && viewportHeight > 0) {
            // A pending consent of either kind defers the request and sets the flag that lets the
            // consent handlers retry it.
            if (CcpaConsent.isConsentPending()) {
                if (FLAdManager.log.isEnabled) {
                    Log.d(
                        logTag(FLAdManager.log),
                        "[${section.title}] Waiting for CCPA Consent to fetch ads"
                    )
                }
                waitingForConsent = true
                return
            }
            if (GdprConsent.isConsentPending()) {
                if (FLAdManager.log.isEnabled) {
                    Log.d(
                        logTag(FLAdManager.log),
                        "[${section.title}] Waiting for GDPR Consent to fetch ads"
                    )
                }
                waitingForConsent = true
                return
            }

            // The size is passed in dp, and the height leaves out the sticky header. With an 1800
            // px list and a 200 px sticky header, 1600 px is converted. Neighbour URLs and
            // brand-safety keys are passed as functions, so they are read at fetch time.
            adManager.maybeFetchAd(
                section,
                section.remoteId,
                pxToDp(viewportWidth, activity),
                pxToDp(viewportHeight - adapter.getStickyHeaderHeight(), activity),
                selectedIndex,
                adCounter,
                activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                pageWrapper.floatingViewCoordinator,
                ::getNeighboringUrls,
                ::getBrandSafetyTargetingKeys
            )
        }
    }

    /**
     * Source URLs around the processed index, read when an ad is fetched.
     */
    private fun getNeighboringUrls(): List<String> = adapter.getSourceUrls(selectedIndex)

    /**
     * The main logger uses the bare app tag; any other adds its name, as "tag: name".
     */
    private fun logTag(log: Logger) = if (log === Logger.main) {
        Logger.appTag()
    } else {
        Logger.appTag() + ": " + log.name
    }

    private fun onFeedError(e: Throwable) {
        // Stops the spinner, shows the feed load error snackbar and records the exception.
        swipeRefresh.isRefreshing = false
        showErrorMessage(contentView, activity, R.string.feed_load_error, -1)
        reportError(e, "Error occurred during NGL feed processing")
    }

    private fun onRestoreEvent(restoreId: String?, event: Section.ItemEvent) {
        // Each replayed event is applied first. The scroll happens only on Finished, once all rows
        // exist, so the saved item's index can be found.
        handleSectionEvent(event)
        if (restoreId != null && event is Section.SectionItemEvent.Finished) {
            val itemIndex = adapter.indexOfItem(restoreId)
            if (LOG.isEnabled) {
                Log.d(logTag(LOG), "[${section.title}] item found; restoring position to: $restoreId")
            }
            recyclerView.scrollToPosition(itemIndex)
        }
    }

    private fun onConsentReady() {
        // Acts only if a request was held back. The flag is cleared before retrying, and
        // requestAds sets it again if the other consent is still pending.
        if (waitingForConsent) {
            if (FLAdManager.log.isEnabled) {
                Log.d(
                    logTag(FLAdManager.log),
                    "[${section.title}] consent ready is called, fetch an Ad"
                )
            }
            waitingForConsent = false
            requestAds()
        }
    }

    private fun onGdprConsentReady(s: String) {
        // Same retry rule as onConsentReady, triggered by GDPR consent events; the event value is
        // not used.
        if (waitingForConsent) {
            if (FLAdManager.log.isEnabled) {
                Log.d(
                    logTag(FLAdManager.log),
                    "[${section.title}] GDPR consent ready is called, fetch an Ad"
                )
            }
            waitingForConsent = false
            requestAds()
        }
    }

    // endregion

    // region ActionBar

    private fun closeSingleItem(actionBar: SectionActionBar) {
        // In briefing-plus mode this opens the main app and finishes with a slide-down exit;
        // otherwise it starts the main activity with a "single_item_back" intent.
        if (FlipboardManager.instance.isBriefingPlus()) {
            launchMainApp(actionBar.context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            actionBar.getActivity().overridePendingTransition(R.anim.no_animation, R.anim.slide_down_out)
            actionBar.getActivity().finish()
        } else {
            val intent = actionBar.getActivity().createMainIntent("single_item_back")
            actionBar.getActivity().startMainActivity(intent)
        }
    }

    private fun onZenveVikClicked(section: Section, actionBar: SectionActionBar, view: View) {
        // Logs the compose tap, then opens the composer for this section's profile link; a result
        // comes back through onComposeResult.
        createSectionTapEvent(section, "flip_compose").submit()
        launchComposer(actionBar.getActivity(), section.meta.profileSectionLink, section.remoteId, 23422) { requestCode, resultCode, data ->
            onComposeResult(section, requestCode, resultCode, data)
        }
    }

    private fun onComposeResult(section: Section, requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful compose reloads the section, so the new content shows up.
        if (resultCode == Activity.RESULT_OK) {
            refreshSection(section, false, true)
        }
    }

    private fun onPersonalizeClicked(layout: SectionLayout, section: Section, actionBar: SectionActionBar, view: View) {
        // Personalization applies to the parent section when there is one. When the dialog closes,
        // a magazine refresh is requested with its changed flag.
        val personalizeActionSection = layout.parentSection ?: section
        PersonalizeDialog.show(actionBar.getActivity(), personalizeActionSection, UsageEvent.MethodEventData.personalize, "layout_nav_bar") { changed ->
            PersonalizeNavigator.requestMagazineRefresh(actionBar.getActivity(), personalizeActionSection, "layout_nav_bar", changed)
        }
    }

    private fun onOverflowClicked(actionBar: SectionActionBar, section: Section, view: View) {
        val flipboardActivity = actionBar.getActivity()
        // The menu is built from the section's properties, and Refresh is always present.
        OverflowMenu(flipboardActivity).apply {
            addMenuItem(R.string.refresh) { this@SectionLayout.refresh(false) }
            // Private sections get no Share entry.
            if (!section.isPrivate) {
                addMenuItem(R.string.share) {
                    feedActionsViewModel.handleShareAction(ActionSource(actionBar.getActivity(), section, "layout"), ShareTarget.SectionSheetConfig(section))
                }
            }
            if (section.isTopic || section.isProfile || section.isCustomFeed) {
                addMenuItem(R.string.flip_into) {
                    feedActionsViewModel.handleFlipAction(ActionSource(actionBar.getActivity(), section, "layout_nav_bar"), FlipTarget.SectionTarget(section))
                }
            }
            val canContribute = section.isContributor(FlipboardManager.instance.currentUser)
            // Edit and invite are offered only for magazines the current user can contribute to.
            // Edit does nothing if the user's magazine list has no entry with this remote id.
            if (section.isMagazine && canContribute) {
                addMenuItem(R.string.edit_magazine) {
                    FlipboardManager.instance.currentUser.magazines.firstOrNull { it.remoteid == section.remoteId }
                        ?.let { openMagazineEditor(it, actionBar.getActivity(), null, "section_item") }
                }
                addMenuItem(R.string.invite_contributors) {
                    inviteContributors(actionBar.getActivity(), section, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
            }
            // Profile, mute and report entries only appear for sections that are not the current
            // user's own.
            if (!section.isCurrentUser) {
                if (section.isProfile) {
                    val profileSectionLink = section.meta.profileSectionLink
                    if (profileSectionLink != null) {
                        addMenuItem(R.string.view_profile) { Navigator.openProfile(actionBar.getActivity(), profileSectionLink) }
                    }
                    // The label follows the current mute state, offering unmute when already
                    // muted.
                    val unfollowMessage = actionBar.context.getString(
                        if (section.isMuted) R.string.unmute_with_name else R.string.mute_with_name,
                        section.title
                    )
                    addTextItem(unfollowMessage) { Navigator.toggleMute(section, actionBar.getActivity()) }
                }
                if (section.isUserContent) {
                    val ownerId = section.ownerId
                    // Report needs an owner id, so user content without one gets no entry.
                    if (ownerId != null) {
                        addMenuItem(R.string.report) {
                            Navigator.Reporter.report(actionBar.getActivity(), ownerId, section.meta.authorUsername, section)
                        }
                    }
                }
            }
            // Contributors get no Unfollow entry, even if they follow the section.
            if (!canContribute && FlipboardManager.instance.currentUser.isFollowing(section)) {
                addMenuItem(R.string.unfollow) { showUnfollowDialog(actionBar.getActivity(), section) }
            }
            show()
        }
    }

    private fun onBackClicked(model: LayoutModel, actionBar: SectionActionBar, view: View) {
        // Opened from a push notification, back goes to the main app, because no screen may be
        // underneath; otherwise it just finishes.
        if (model.navFrom == "push_notification") {
            closeSingleItem(actionBar)
        } else {
            actionBar.getActivity().finish()
        }
    }

    private fun onFlipboardClicked(actionBar: SectionActionBar, view: View) {
        closeSingleItem(actionBar)
    }

    private fun onSectionTitleClicked(layout: SectionLayout, actionBar: SectionActionBar, section: Section, view: View) {
        // A subsection opens the picker with its parent and siblings so the user can switch; a
        // top-level section opens it with only itself.
        if (layout.parentSection != null) {
            SubsectionPicker(actionBar.getActivity(), section, layout.parentSection, layout.subsections, layout.onUserSelectedSubsection).show()
        } else {
            SubsectionPicker(actionBar.getActivity(), section).show()
        }
    }

    private fun onShareClicked(layout: SectionLayout, view: View) {
        // Share and flip from the action bar go through the subsections bar controller, tagged
        // "layout_nav_bar".
        layout.subsectionsBarController.share("layout_nav_bar")
    }

    private fun onFlipClicked(layout: SectionLayout, view: View) {
        layout.subsectionsBarController.flip("layout_nav_bar")
    }

    // endregion

    private fun onPullRefresh(section: Section) {
        // The swipe gesture has already shown the spinner; Finished, Failed or a stream error turn
        // it off.
        refreshSection(section, false, true)
    }

    private fun notifyMutedSourcesChanged() {
        // Given to SectionActions as a callback, so a mute change there makes the adapter refresh
        // its rows.
        adapter.onMutedSourcesChanged()
    }

    /** Reloads the section (the overflow menu's refresh); the spinner shows while it loads. */
    private fun refresh(wasAutoRefresh: Boolean) {
        swipeRefresh.isRefreshing = refreshSection(section, wasAutoRefresh, true)
    }

    /** The first visible row: web-view ads placed before it have been scrolled past. */
    private fun adContext(): Int = layoutManager.findFirstVisibleItemPosition()

    /** The content rows (pages that count toward the ad pacing) among [items]. */
    private fun countAdPages(items: List<PackageItem>): Int = items.count { it is ContentPackageItem<*> || it is FeedItemsSource }

    override fun setSubsectionsVisible(visible: Boolean, animate: Boolean) {
        super.setSubsectionsVisible(visible, animate)
        // After the base class updates the bar, the similar-article handler is told, with true
        // passed when the bar is being hidden.
        subsectionsBarController.similarArticleHandler?.cancelInsertion(!visible)
    }
}

/** The feed items that the rows show, in row order: one for each content row, all of a multi-item row; ads give none. */
private fun feedItemsOf(packageItems: List<PackageItem>): List<FeedItem> = packageItems.flatMap { packageItem ->
    when (packageItem) {
        is ContentPackageItem<*> -> listOf(packageItem.contentItem().data)
        is FeedItemsSource -> packageItem.items.map { it.data }
        else -> emptyList()
    }
}
