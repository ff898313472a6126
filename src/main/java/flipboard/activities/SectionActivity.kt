/*
 * Hosts the feed screen for one section. onCreate finds the section from the intent extras and
 * then builds the content in one of two ways: it does so at once, or it waits for the first
 * UpdateFinished or ItemsAdded event on the section's item event bus. handleSectionLoaded then
 * either opens a preselected item and finishes, or calls setupSectionView. setupSectionView
 * installs a SectionView or a QuaraVanContentView as the presenter, and the pause, resume, start
 * and save-state callbacks pass their calls on to that presenter. The view model holds navFrom and
 * the preselected-item flag, and the activity finishes when the user is fetched again or an update
 * request arrives for this section.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import quaravan.QuaraVanView as QuaraVanContentView
import app.util.getColor
import app.util.observeOnMainThread
import flipboard.gui.bindView
import flipboard.gui.board.BoardPage
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.SectionItemMenus
import flipboard.gui.section.SectionView
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdateRequest
import flipboard.service.UserFetchRequest
import flipboard.service.FeedUpdater.updateSectionWithOptions
import flipboard.toolbox.usage.UsageEvent
import rx.ResultSubscriber
import app.bridge.GdprConsentManager
import app.util.bindTo
import app.feed.item.ContentItem
import app.R
import io.reactivex.rxjava3.disposables.Disposable
import com.google.android.material.appbar.AppBarLayout

class SectionActivity : SectionHiltActivity() {
    private lateinit var section: Section
    private var presenter: BoardPage? = null
    /**
     * Set when onResume runs before the presenter exists, so setupSectionView can activate the
     * presenter once it is built. onPause clears it.
     */
    private var resumeRefreshPending: Boolean = false
    /**
     * Set by onStop, so the next onStart calls onRestart on the presenter only after a real stop
     * and not on the first start.
     */
    private var wasStopped: Boolean = false
    private var itemToOpen: FeedItem? = null
    private var mockHomeCarousel = false
    private val contentView: ViewGroup by bindView(R.id.section_content)
    private val loadingView: ProgressBar by bindView(R.id.section_loading)
    /**
     * Holds only the subscription that waits for the first load. setupSectionView disposes it, so
     * later item events do not build the view again.
     */
    private val itemEventDisposables: MutableList<Disposable>
    /**
     * Disposed and cleared in onDestroy.
     */
    private val activityDisposables: MutableList<Disposable>
    private val viewModel: SectionFeedViewModel by lazy {
        ViewModelProvider(this).get(SectionFeedViewModel::class.java)
    }

    private val isSingleUrl: Boolean
        /**
         * Reads section, so it is only valid after onCreate has assigned it.
         */
        private get() = section.remoteId.startsWith("singleurl")

    public override fun onCreate(savedInstanceState: Bundle?) {
        // When the activity is already finishing, only the base onCreate runs, with no saved
        // state. section stays uninitialised, which is why onDestroy checks it.
        if (isFinishing() || finishing) {
            super.onCreate(null)
            return
        }
        val i: Intent = getIntent()
        val navFrom: String = i.getStringExtra("extra_nav_from") ?: "unknown"
        // Throws IllegalArgumentException when the section id extra is missing.
        val sectionId: String = requireNotNull(i.getStringExtra("extra_section_id"))
        val section: Section = FlipboardManager.instance.currentUser.findSection(sectionId)
        this.section = section
        // section is assigned before super.onCreate, so a getSection call made during base
        // creation finds it initialised.
        itemToOpen = section.findItem(i.getStringExtra("extra_item_id_to_open"))

        super.onCreate(savedInstanceState)

        // The extra only takes effect on internal builds. Elsewhere mockHomeCarousel stays false
        // even when the extra is true.
        mockHomeCarousel =
            i.getBooleanExtra("mock_home_carousel", false) && FlipboardManager.instance.isInternalBuild
        viewModel.navFrom = navFrom
        setBottomSheetEnabled(true)
        setContentView(R.layout.section_activity)

        loadingView.getIndeterminateDrawable().setColorFilter(
            getColor(this, R.color.loading_indicator),
            PorterDuff.Mode.SRC_IN
        )

        activityDisposables.add(
            SectionItemMenus.observeItemActions(
                this,
                contentView
            )
        )
        // A section with no feed type that is not a single item must be fetched first. In that
        // case the view is built only after the first load event arrives. Any other section is
        // built at once.
        if (section.feedType == null && !section.isSingleItem()) {
            // Set up the section view once the first update has come in
            val disposable = observeOnMainThread(section.itemEventBus.events())
                .doOnNext { event ->
                    if (event is Section.SectionItemEvent.UpdateFinished || event is Section.SectionItemEvent.ItemsAdded) {
                        handleSectionLoaded(savedInstanceState)
                    }
                }
                .bindTo(this).subscribeWith(ResultSubscriber())
            itemEventDisposables.add(disposable)
            // The subscription is made before the update starts, so an event fired early by the
            // update is not missed.
            updateSectionWithOptions(section, false, section.isSpecialFeed)
        } else {
            handleSectionLoaded(savedInstanceState)
        }

        // Finish when the user is fetched again or this section gets an update request
        observeOnMainThread(
            FeedUpdater.eventBus.events()
                .filter { it is UserFetchRequest || it is SectionUpdateRequest && it.section.remoteId == sectionId }
                .bindTo(this)
        ).doOnNext { finish() }.subscribe()
    }

    public override fun onDestroy() {
        for (d in activityDisposables) {
            d.dispose()
        }
        activityDisposables.clear()

        // Guarded because an early return from onCreate leaves section unset.
        if (::section.isInitialized) section.adMetrics = null
        if (presenter != null) {
            presenter!!.onDestroy()
        }
        super.onDestroy()
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val flipboard: FlipboardManager = FlipboardManager.instance
        // Passes null as the item when the window detaches.
        flipboard.markItemRead(section, null)
    }

    protected override fun onPause() {
        super.onPause()
        resumeRefreshPending = false
        if (presenter != null) {
            presenter!!.setActive(false, true)
        }
    }

    protected override fun onResume() {
        super.onResume()
        // presenter stays null until the section has loaded, so the activation is left for
        // setupSectionView.
        if (presenter == null) {
            resumeRefreshPending = true
        } else {
            presenter!!.setActive(true, true)
        }

        // Posting defers the consent check until the view's message queue runs, after resume has
        // finished.
        contentView.post { GdprConsentManager.showConsentDialogIfNeeded(this) }
    }

    protected override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (presenter != null) {
            val bundle: Bundle? = presenter!!.saveState()
            // The presenter may ask for its state not to be kept
            if (bundle != null && !presenter!!.shouldDiscardState()) {
                outState.putBundle("section_presenter", bundle)
            }
        }
    }

    public override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    protected override fun onStart() {
        super.onStart()

        val i: Intent = getIntent()
        // After a 300 ms delay, every other SectionActivity is finished. The extra is then removed
        // so a later onStart does not repeat this.
        if (i.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.invokeDelayed(300L) {
                FlipboardActivity.forEachActivity(SectionActivity::class.java) { activity ->
                    if (activity !== this@SectionActivity) {
                        activity.finish()
                    }
                }
                i.removeExtra("should_finish_other_section_activities")
            }
        }

        if (wasStopped) {
            if (presenter != null) {
                presenter!!.onRestart()
            }
            wasStopped = false
        }
    }

    protected override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    private fun setupSectionView(section: Section, navFrom: String, savedInstanceState: Bundle?) {
        // The loading indicator is both hidden and taken out of the content layout before the real
        // content is added.
        loadingView.setVisibility(View.GONE)
        contentView.removeView(loadingView)
        // The first-load subscription is no longer needed once the view exists.
        for (disposable in itemEventDisposables) {
            disposable.dispose()
        }
        itemEventDisposables.clear()

        val navFromSectionId: String? = getIntent().getStringExtra("extra_nav_from_section_id")
        val navFromSection: Section? =
            if (navFromSectionId != null) FlipboardManager.instance.currentUser
                .findSection(navFromSectionId) else null
        val navFromItemId: String? = getIntent().getStringExtra("extra_nav_from_item_id")
        // The source item is looked up only when the source section was found; otherwise it is
        // null.
        val navFromItem: FeedItem? = if (navFromSection != null) navFromSection.findItem(navFromItemId) else null
        val launchedFromSamsung: Boolean =
            getIntent().getBooleanExtra("extra_launched_from_samsung", false)
        val openSocialCard: Boolean =
            getIntent().getBooleanExtra("extra_open_social_card", false)
        val showReshareUpsell: Boolean =
            openedFromSeneca || launchedFromSamsung || !launchedByFlipboard
        // A missing extra gives a null filter.
        val usageFilter = getIntent().getSerializableExtra("flipboard_filter") as UsageEvent.Filter?
        val contentView: View
        // Tablets get a SectionView unless the feed is special; phones and special feeds use
        // QuaraVanContentView.
        if (!FlipboardManager.instance.isPhone && !section.isSpecialFeed) {
            // The follow button needs a user with a uid and is turned off in the mock carousel
            // mode.
            val sectionView = SectionView(
                navFrom,
                navFromSection = navFromSection,
                navFromItem = navFromItem,
                navFromFilter = usageFilter,
                active = true,
                section = section,
                followButtonEnabled = !mockHomeCarousel && FlipboardManager.instance.currentUser.hasUid(),
                enableFlipToRefresh = !section.isSingleItem(),
                launchedFromOtherApp = showReshareUpsell,
                suppressMagazineCover = mockHomeCarousel,
                inHomeCarousel = mockHomeCarousel,
                openSocialCard = openSocialCard,
                showToolbar = true,
                activity = this
            )
            setupToolbar(sectionView.toolbar)
            contentView = sectionView.contentView
            presenter = sectionView
        } else {
            // Scroll flags change only when the toolbar exists and uses AppBarLayout params;
            // otherwise the step is skipped.
            if (section.isBundle || section.nglConfigs != null) {
                (toolbar?.layoutParams as? AppBarLayout.LayoutParams)?.setScrollFlags(2)
            }
            val quaraVanView = QuaraVanContentView(
                this, viewModel, section, navFrom, navFromSection, navFromItem, usageFilter,
                showReshareUpsell, mockHomeCarousel, openSocialCard,
                getResources().getDimensionPixelSize(R.dimen.section_item_margin), true
            )
            contentView = quaraVanView.contentView
            presenter = quaraVanView
        }
        // The local contentView shadows the field here, and it is added to section_container
        // rather than to the section_content view.
        findViewById<ViewGroup>(R.id.section_container).addView(contentView)
        // The presenter gets back its saved bundle only when the activity is recreated; on a fresh
        // start it gets null.
        presenter?.onCreate(
            if (savedInstanceState != null) savedInstanceState.getBundle(
                "section_presenter"
            ) else null
        )
        // Applies an activation that onResume had to defer because the presenter did not exist
        // yet.
        if (resumeRefreshPending) {
            resumeRefreshPending = false
            presenter?.setActive(true, true)
        }
    }

    private fun handleSectionLoaded(savedInstanceState: Bundle?) {
        if (viewModel.navFrom == "branch_deep_link") {
            viewModel.showBranchDialog(this)
        }

        // For single-url sections, open the first item right away if it is marked as preselected.
        val preselectedItem: ContentItem<FeedItem>? = if (isSingleUrl) {
            // Only the first item is checked, and only when it is marked preselected.
            section.items.firstOrNull()?.takeIf { it.preselected }?.toValidItem()
        } else null
        // If the preselected item opens, the activity finishes with no transition, so the section
        // screen never shows. Otherwise the view is built and any item named in the intent is
        // opened.
        if (preselectedItem != null && tryOpenItem(preselectedItem, true)) {
            overridePendingTransition(0, 0)
            finish()
        } else {
            setupSectionView(section, viewModel.navFrom, savedInstanceState)
            val item: ContentItem<FeedItem>? = itemToOpen?.toValidItem()
            // This uses the same one-time flag as the preselected path, so after recreation the
            // item is not opened again. The result is ignored.
            item?.let { tryOpenItem(it, false) }
        }
    }

    private fun tryOpenItem(item: ContentItem<FeedItem>, wasPreselected: Boolean): Boolean {
        // preselectedItemOpened lives in the view model, so it holds across recreation and stops
        // the same item from opening twice.
        if (viewModel.preselectedItemOpened) {
            // Returning false lets handleSectionLoaded fall back to building the section view.
            return false
        }
        viewModel.preselectedItemOpened = true

        openItem(
            item,
            section,
            0,
            activity = this,
            wasPreselected = wasPreselected,
            viewToAnimateFrom = null,
            navFrom = viewModel.navFrom
        )
        return true
    }

    /**
     * The activity state is the same instance the lazy viewModel property returns.
     */
    protected override fun createActivityState(): SectionFeedViewModel {
        return viewModel
    }

    override fun getScreenName(): String {
        return "section"
    }

    override fun getSection(): Section {
        return section
    }

    override fun getFeedItems(): List<FeedItem>? {
        // Returns null until the presenter has been built.
        return if (presenter != null) presenter!!.getItems() else null
    }

    /**
     * Runs during construction, before any lifecycle callback uses the lists.
     */
    init {
        itemEventDisposables = ArrayList()
        activityDisposables = ArrayList()
    }

    companion object {
        /**
         * Nullable arguments are stored as null extras. The mock carousel, Samsung launch and
         * social card extras are not set here, so they read as false.
         */
        fun createIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            navFromSectionId: String?,
            navFromItemId: String?,
            itemIdToOpen: String?,
            closeOtherSections: Boolean,
            filter: UsageEvent.Filter?
        ): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("flipboard_filter", filter)
            intent.putExtra("extra_nav_from_section_id", navFromSectionId)
            intent.putExtra("extra_nav_from_item_id", navFromItemId)
            intent.putExtra("extra_item_id_to_open", itemIdToOpen)
            intent.putExtra("should_finish_other_section_activities", closeOtherSections)
            return intent
        }
    }
}
