/*
 * Lays out one page of feed items by placing each item view in a fractional area of the group's
 * template, with an optional header toolbar on top and a divider footer behind the items. Callers
 * add item view holders until the template's item count is reached, set page flags through the
 * setters and state methods, then call setupHeader and refreshItems, which read those flags to
 * build the toolbar and choose padding. onMeasure and onLayout size and place children by index,
 * so the i-th holder, area and item always belong together. While attached, event streams hide and
 * restore items and refresh the header. Activation, press and release calls drive usage, ad metric
 * and viewability reporting.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import app.util.ColorHelper
import quaravan.QuaraVanView.ParcelableHolder
import app.util.getColorCompat
import extensions.getThemeColor
import app.util.observeOnMainThread
import app.util.subscribeOnComputation
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.FlippingPage
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.InflatedItemView
import flipboard.gui.section.item.PageboxItem

import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.UserManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import json.JsonMapper
import observers.IgnoringObserver
import ads.ViewabilityTracker as OpenMeasurementSession
import pages.PagedView
import app.R.attr as AttrRes
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.menu as MenuRes
import app.R.string as StringRes
import app.feed.CrashReporting
import kj.ImageLoader
import app.feed.Logger
import app.feed.PressTracker
import app.util.bindTo
import util.filterDisplayable
import util.findActivity
import util.spanIntoBranding
import java.util.concurrent.atomic.AtomicInteger
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.core.Observable

/**
 * A view for presenting a group of FeedItemViews arranged relative to each other on a screen.
 * Think Page in a Magazine: full bleed cover image, headline in the middle, different text
 * types in different sizes and locations, sidebars of images and text...
 */
open class SectionPageView(
    context: Context,
    val group: Group,
    val section: Section,
    private val parentSection: Section?,
    private val usageTracker: SectionViewUsageTracker?,
    private val navFrom: String
) : ViewGroup(context), PagedView, FlippingPage, PressTracker.Listener {

    /**
     * The delegate expression runs at construction, so findActivity() is called then; viewModels()
     * gives a lazy value, and the view model is only fetched on the first header actions click.
     */
    private val feedActionsViewModel: FeedActionsViewModel by findActivity().viewModels()

    /**
     * Index i of the template's areas, of items and of itemViewHolders all describe the same slot
     * during measure, layout and padding.
     */
    val template: SectionPageTemplate = group.template
    val items: List<FeedItem> = group.items
    /**
     * Ordered like the template areas and capped at template.numberOfItems by addItemViewHolder;
     * showStatusMessage and unhideItemsFromSource swap entries in place so indices stay aligned.
     */
    private val itemViewHolders = ArrayList<SectionItemView>()
    /**
     * Maps each hidden original holder to the status placeholder that took its slot, so
     * unhideItemsFromSource can swap it back.
     */
    private val hiddenViewHolders = HashMap<SectionItemView, InflatedItemView>()
    /**
     * Added as the first child in init; getChildDrawingOrder keeps it drawn above the items and
     * below the header.
     */
    private val footerView: SectionPageDividerView
    var headerView: SectionHeaderView? = null
    var scrubber: SectionScrubber? = null
    var layouts: Logger = Logger.create("layouts")
    private val debugPaint: Paint? = null
    /**
     * When set, areas whose top is 0 are stretched up under the header in measureItems and laid
     * out from y = 0 in onLayout.
     */
    var fullMargin = false
    var fullBleed = false
    var alwaysHideSeperator = false
    /**
     * Read only when a new toolbar is inflated, to hide the not-on-first-page menu item.
     */
    private var firstPageInFeed = false
    /**
     * A true value makes setupHeader pick the inverted toolbar style; set by setHeaderBackground
     * and setInvertedBackground.
     */
    private var inverted = false
    /**
     * The audio, image and video flags make refreshItems use the small padding on every side.
     */
    private var audioPage = false
    private var imagePage = false
    private var videoPage = false
    /**
     * Checked when the last holder is added: tile pages hide the footer instead of giving it
     * content.
     */
    private var sectionTilePage = false
    private var magazineCover = false
    private var magazinePage = false
    private var headerShown = false
    /**
     * Cleared by any explicit background call; while true, setupHeader may apply the gradient
     * header background.
     */
    private var defaultBackground = true
    private var profilePage = false
    private var personalizedPage = false
    private var titleHidden = false
    /**
     * Recomputed in every onMeasure as width < remaining height and passed to the template to
     * choose which set of areas applies.
     */
    private var fitsOnScreen = false
    /**
     * Computed at the end of setupHeader and read by every later updateFollowButton call,
     * including those from event streams.
     */
    private var followEnabled = false
    /**
     * True when the group's first item is a section cover; hides the follow button and picks the
     * navigation source name for the actions menu.
     */
    private var sectionCover = false
    /**
     * Impression bus subscription that lives from onPressed until onReleased disposes it.
     */
    private var subscription: Disposable? = null
    /**
     * Assigned only when onActiveChanged runs with active true and tracking enabled; onReleased
     * reads its size on the viewed-metric path, so that call has to come first there.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    /**
     * Reset in onPressed, incremented for each impression event of the first item's ad, and
     * reported with the dwell time in onReleased.
     */
    private val impressionCount = AtomicInteger(0)
    /**
     * Replaced by updateOpenMeasurement; started in onPressed and finished in onReleased.
     */
    private var openMeasurementSession: OpenMeasurementSession? = null
    /**
     * onActiveChanged forwards every activation change here; this view is passed in as its
     * listener.
     */
    private val visibilityTracker = PressTracker(this)
    /**
     * Held as one instance so the toolbar's menu listener and the actions item's action view route
     * to the same handler.
     */
    private val menuItemClickListener = Toolbar.OnMenuItemClickListener { onHeaderMenuItemClick(it) }

    val mgr: FlipboardManager = FlipboardManager.instance

    /**
     * ViewGroups skip their own drawing by default; this turns it back on so dispatchDraw's extra
     * drawing runs. The footer becomes child 0 and the header, if any, child 1 until
     * addItemViewHolder moves it to the end.
     */
    init {
        setWillNotDraw(false)
        footerView = SectionPageDividerView(context)
        addView(footerView)
        if (!group.hideHeader) {
            val header = View.inflate(getContext(), LayoutRes.section_header_view, null) as SectionHeaderView
            headerView = header
            addView(header)
        }
        // Makes the framework ask getChildDrawingOrder, which keeps the header on top no matter
        // where children are inserted.
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * Reports the displayed items to the usage tracker.
     */
    private fun trackSectionItems(itemViewHolders: List<Pair<SectionItemView, FeedItem>>) {
        // Sponsored storyboard items are reported as the item they refer to, or as themselves when
        // refersTo is null; every other item is reported unchanged.
        usageTracker?.onItemsDisplayed(
            itemViewHolders.map { (_, item) ->
                if (item.isSponsoredStoryboard) item.refersTo ?: item else item
            },
            section, "layout"
        )

        // Track usage of items shown in a FeedItemView.
        val tocViewHolders = itemViewHolders.filter { (itemView, _) -> itemView is FeedItemView }
        // A second report that covers only the pairs whose view is a FeedItemView.
        usageTracker?.onFeedItemViewsDisplayed(tocViewHolders.map { (_, item) -> item })
    }

    /**
     * Runs in two modes: with commonImageWidth 0 it measures every holder; with a nonzero width it
     * re-measures only image-right views and forces that shared image width on them. Requires
     * items to have at least as many entries as the holders.
     */
    private fun measureItems(widthSize: Int, heightSize: Int, itemViewHolders: List<SectionItemView>, commonImageWidth: Int) {
        val bothIRLayouts = commonImageWidth != 0
        // Measure all our child view holders
        (0 until itemViewHolders.size).forEach { i ->
            val subView = itemViewHolders[i]
            val area = template.getAreas(fitsOnScreen)[i]
            val item = items[i]
            if (bothIRLayouts && !isImageRightLayout(item, area, subView.view)) {
                return@forEach
            }
            // Example: widthSize 1080, heightSize 1600 and an area at x 0.5, y 0.5 with width 0.5
            // and height 0.5 give pWidth 540, pHeight 800, pLeft 540 and pTop 800, and the clamps
            // below keep 540 by 800.
            val pWidth = ((widthSize * area.getWidth(fitsOnScreen)).toInt())
            var pHeight = ((heightSize * area.getHeight(fitsOnScreen)).toInt())
            var availableHeight = heightSize
            // A full-bleed area at the top grows by the header height so it reaches under the
            // header; the header height is also passed to the view through setPosition.
            if (fullBleed && area.getY(fitsOnScreen) == 0F) {
                val header = headerView
                if (header != null && header.visibility != View.GONE) {
                    pHeight += header.measuredHeight
                    availableHeight = header.measuredHeight + heightSize
                }
                subView.setPosition(headerView?.measuredHeight ?: 0)
            }
            val pLeft = (widthSize * area.getX(fitsOnScreen)).toInt()
            val pTop = (heightSize * area.getY(fitsOnScreen)).toInt()
            // The clamps stop a child from running past the right or bottom edge when an area's
            // origin plus size exceeds 1.
            val width = pWidth.coerceAtMost(widthSize - pLeft)
            val height = pHeight.coerceAtMost(availableHeight - pTop)
            // Status placeholders that show the long message get a smaller text size before
            // measuring when their height is tight.
            if (subView is InflatedItemView) {
                val title = subView.view.findViewById<View?>(IdRes.item_status_text)
                if (title != null) {
                    fitTitleTextSize(title as TextView, height)
                }
            }
            if (bothIRLayouts) {
                (subView as FeedItemView).commonImageWidth = commonImageWidth
            }
            // Children get EXACTLY specs, so each fills its computed box no matter what size it
            // would ask for.
            subView.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
    }

    // Shrinks the status text when it does not fit twice into the available height.
    private fun fitTitleTextSize(view: TextView, height: Int) {
        // The cast assumes the status text has margin layout params and throws if it does not.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        val availableHeight = height - params.topMargin - params.bottomMargin
        val textSize = findActivity().resources.getDimensionPixelSize(DimenRes.item_status_text_size)
        // Example: a 40 px text size with height 100 and margins of 10 and 10 leaves 80, which
        // still fits two lines; at height 99 only 79 is left, so the small size is used. Only the
        // long status message is ever shrunk.
        if (view.text == resources.getText(StringRes.item_status_long_text) && textSize * 2 > availableHeight) {
            view.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                findActivity().resources.getDimensionPixelSize(DimenRes.item_status_text_size_small).toFloat()
            )
        }
    }

    /**
     * Each stream below goes through bindTo(this); the hide and unhide events change child views,
     * so they must arrive before or between layouts.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val account2 = FlipboardManager.instance.currentUser

        account2.sourceEvents.events()
            .bindTo(this)
            .subscribe { message ->
                if (message is UserManager.ItemHiddenEvent) {
                    // The hidden item, if it is on this page, is swapped for a status placeholder
                    // showing the message.
                    showStatusMessage(message.item, message.position)
                } else if (message is UserManager.SourceMutedEvent) {
                    // Every item of the group whose source the section now mutes gets a
                    // placeholder; the event's position value is passed on as the message's string
                    // resource id.
                    val itemsToMute = group.items.filter { section.isMuted(it) }
                    itemsToMute.forEach { showStatusMessage(it, message.position) }
                }
            }

        account2.itemEvents.events()
            .bindTo(this)
            .subscribe { event ->
                if (event.action == UserManager.FeedItemAction.UNMUTED_SOURCE) {
                    val sourceDomain = event.item.sourceDomain
                    if (sourceDomain != null) {
                        // Restores only holders that were hidden earlier and whose item came from
                        // the unmuted source domain.
                        unhideItemsFromSource(sourceDomain)
                    }
                }
            }

        UserManager.bus.events()
            .filter { it is FollowingChanged }
            .map { it as FollowingChanged }
            .bindTo(this)
            .observeOnMainThread()
            .doOnNext { followingChanged ->
                if (section.remoteId == followingChanged.section.remoteId) {
                    // Follow changes for any other section are ignored; sections are matched by
                    // remoteId.
                    updateFollowButton(headerView?.toolbar, section)
                }
            }
            .subscribe(IgnoringObserver())

        section.itemEventBus
            .events()
            .bindTo(this)
            .filter { it is Section.SectionItemEvent.FetchEnded }
            .observeOnMainThread()
            .subscribe {
                // Try to find a title in the magazine toolbar.
                val title = headerView?.toolbar?.titleView?.findViewById<TextView>(IdRes.header_title)
                // The title is only rewritten when it is visible and stale, which avoids needless
                // text updates after each fetch.
                if (title != null && title.visibility == View.VISIBLE && title.text != section.title) {
                    title.text = section.title
                }
                updateFollowButton(headerView?.toolbar, section)
            }

        Section.sectionEventsBus
            .events()
            .bindTo(this)
            .filter { it.section == section && it is Section.SectionEvent.SectionSaved }
            .observeOnMainThread()
            .subscribe {
                // A saved section may change whether it is a profile with a user id, so the report
                // item's visibility is recomputed.
                headerView?.toolbar?.setMenuItemVisible(IdRes.menu_report_user, reportUserVisibility)
            }
    }

    /**
     * Items are placed below the header in the height left after the scrubber and header. Example:
     * b - t = 1920, scrubber 100 and header 200 leave 1620, so an area at y 0.5 starts at 200 +
     * 810 = 1010.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        var height = b - t
        if (scrubber != null) {
            height -= scrubber!!.measuredChildHeight
        }
        // With no header view the safe call yields null, which is not GONE, and the elvis then
        // gives 0, so headerless pages get no offset.
        val headerHeight = if (headerView?.visibility != View.GONE) headerView?.measuredHeight ?: 0 else 0
        height -= headerHeight
        val n = itemViewHolders.size
        for (i in 0 until n) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(fitsOnScreen)[i]
            val left = (width * area.getX(fitsOnScreen)).toInt()
            // Full-bleed top areas start at 0 because measureItems already made them taller by the
            // header height.
            val top = if (fullBleed && area.getY(fitsOnScreen) == 0F)
                0
            else
                headerHeight + (height * area.getY(fitsOnScreen)).toInt()
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }
        if (headerView?.visibility != View.GONE) {
            headerView?.layout(0, 0, width, headerHeight)
        }
        // The footer spans the page from the origin at the full size it was measured with in
        // onMeasure.
        footerView.layout(0, 0, footerView.measuredWidth, footerView.measuredHeight)
    }

    /**
     * The header always draws last, the footer just before it, and item children draw one slot
     * earlier than their index. With the header at the end this is a one-to-one order: three items
     * with a header give childCount 5, items 0 to 2, footer 3, header 4. That holds once
     * addItemViewHolder has moved the header to the last child index.
     */
    override fun getChildDrawingOrder(childCount: Int, i: Int) = when (getChildAt(i)) {
        is SectionHeaderView -> childCount - 1
        is SectionPageDividerView -> if (group.hideHeader) childCount - 1 else childCount - 2
        else -> i - 1
    }

    /**
     * Measures the scrubber once, then the header at full width with unbounded height, and gives
     * the items what is left. The measured size of this view is always the full size from the
     * specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        var heightRemaining = heightSize
        if (scrubber != null) {
            if (scrubber!!.measuredHeight == 0) {
                scrubber!!.measure(widthMeasureSpec, heightMeasureSpec)
            }
            heightRemaining -= scrubber!!.measuredChildHeight
        }
        val headerHeight: Int =
            if (headerView?.visibility != View.GONE) {
                headerView?.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED))
                headerView?.measuredHeight ?: 0
            } else {
                0
            }
        heightRemaining -= headerHeight
        // A portrait-shaped space switches the template to its other set of areas for measure,
        // layout and debug scoring.
        fitsOnScreen = widthSize < heightRemaining
        // First pass measures every item with no shared image width so each image-right view
        // reports its own commonImageWidth.
        measureItems(widthSize, heightRemaining, itemViewHolders, 0)
        var irCount = 0
        var totalWidth = 0
        // Get size of image areas
        for (i in itemViewHolders.indices) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(fitsOnScreen)[i]
            val item = items[i]
            if (isImageRightLayout(item, area, view)) {
                totalWidth += (view as FeedItemView).commonImageWidth
                irCount++
            }
        }

        // With two or more image-right views their widths are averaged and those views are
        // measured again; for example 300 and 400 give 350 for both. A single one keeps its own
        // width.
        if (irCount > 1) {
            val commonImageWidth = totalWidth / irCount
            measureItems(widthSize, heightRemaining, itemViewHolders, commonImageWidth)
        }

        footerView.setSubViewsOrientation(fitsOnScreen)
        // The footer gets the full page size, not the space left under the header and scrubber.
        footerView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY))
        setMeasuredDimension(widthSize, heightSize)
    }

    fun addItemViewHolder(viewHolder: SectionItemView) {
        // Holders past the template's item count are dropped, with a warning only when logging is
        // on.
        if (itemViewHolders.size >= template.numberOfItems) {
            if (Logger.MAIN.isEnabled) {
                Log.w(Logger.baseTag, "Too many items added to page, max allowed: " + template.numberOfItems)
            }
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)
        // The page counts as complete when the last slot fills: the footer then gets its content,
        // so the tile-page flag and fullBleed must be set before this call.
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                footerView.setContent(template, items, itemViewHolders, fullBleed)
            } else {
                footerView.visibility = View.GONE
            }
            val header = headerView
            if (header != null) {
                // Moving the header to the last child index is what getChildDrawingOrder relies
                // on.
                bringChildToFront(header)
            }
        }
    }

    fun setupHeader(
        mastheadClickListener: View.OnClickListener,
        menuListener: Toolbar.OnMenuItemClickListener?,
        onUpClickListener: View.OnClickListener,
        isFirstPage: Boolean,
        isSearchPage: Boolean,
        holder: ParcelableHolder?,
        validSectionLinks: List<ValidSectionLink>?,
        sectionSheetHost: ParcelableHolder?,
        onSectionLinkSelected: ((ValidSectionLink) -> Unit)?
    ) {
        // Headerless groups skip all toolbar work.
        val headerView = headerView ?: return
        // && binds tighter than ||, so the separator hides when forced or when a non-full-bleed
        // image page is shown. hideHeader means the inverted toolbar style is used.
        var hideSeparator = alwaysHideSeperator || !fullBleed && imagePage
        var hideHeader = inverted || fullBleed && !headerShown
        var shouldShowSectionHeader = true
        // Branches are tried in this order; only the magazine cover, magazine page and
        // magazine-parent title cases skip the toolbar built below.
        if (magazineCover) {
            // Magazine header is already set up
            shouldShowSectionHeader = false
        } else if (magazinePage) {
            headerView.showSectionPicker(section, parentSection, navFrom, validSectionLinks, sectionSheetHost, onSectionLinkSelected)
            shouldShowSectionHeader = false
        } else if (profilePage) {
            headerView.showSectionHeader(section)
        } else if (personalizedPage) {
            headerView.showProfileHeader(section)
            hideHeader = true
        } else if (!group.franchiseMeta?.title.isNullOrBlank()) {
            headerView.addAdHeader(section, group.franchiseMeta)
            hideHeader = false
            hideSeparator = true
        } else {
            if (hideHeader && !headerShown && defaultBackground) {
                headerView.setBackgroundResource(DrawableRes.reflecting_glass_header_gradient)
            }
            // Example: magazine "Tech" with a matching link titled "Phones" gives "Tech:\nPhones";
            // with no match or an equal title only "Tech" is shown.
            if (validSectionLinks != null && parentSection != null && parentSection.isMagazine) {
                val magazineTitle = parentSection.title
                val articleTitle = validSectionLinks.find {
                    it.remoteId == section.remoteId
                }?.title
                var title: CharSequence? = if (articleTitle != null && articleTitle != magazineTitle) {
                    "$magazineTitle:\n$articleTitle"
                } else {
                    magazineTitle
                }
                if (parentSection.isMagazine) {
                    title = title?.spanIntoBranding()
                }
                val textColor = if (hideHeader) {
                    context.getColorCompat(ColorRes.header_text_inverted)
                } else {
                    context.getThemeColor(AttrRes.header_text_color)
                }
                headerView.showSectionTitle(title, textColor, onUpClickListener) {
                    SectionLinksMenu(findActivity(), section, parentSection, validSectionLinks, onSectionLinkSelected).show()
                }
                shouldShowSectionHeader = false
            }
        }

        if (shouldShowSectionHeader) {
            val account2 = FlipboardManager.instance.currentUser

            // Reuse a recycled toolbar with the same style if there is one.
            var toolbar: FLToolbar? = null
            if (holder != null) {
                // Only a recycled toolbar with the same inverted style is taken, and removing it
                // from the list keeps two pages from taking the same one.
                val index = holder.recycledViews.indexOfFirst { it is FLToolbar && it.isInverted() == hideHeader }
                if (index >= 0) {
                    toolbar = holder.recycledViews.removeAt(index) as FLToolbar
                }
            }

            // A recycled toolbar that still has a parent is reported and then replaced by a newly
            // inflated one below.
            if (toolbar != null && toolbar.parent != null) {
                CrashReporting.report(
                    IllegalStateException("Somehow the toolbar already had a parent"),
                    "Type of parent is : ${toolbar.parent.javaClass.kotlin}"
                )
            }
            val actionbar: FLToolbar
            // Menu items set inside this branch are set only on new toolbars; a recycled toolbar
            // keeps the settings it had, while everything after the if/else runs for both.
            if (toolbar == null || toolbar.parent != null) {
                val header = if (hideHeader) LayoutRes.toolbar_inverted else LayoutRes.toolbar
                // Inflated with this view as parent only for layout params; it is not attached
                // here, setToolbar installs it.
                actionbar = LayoutInflater.from(context).inflate(header, this, false) as FLToolbar
                actionbar.inverted = hideHeader
                if (menuListener != null) {
                    actionbar.addMenuItemClickListener(menuListener)
                }
                actionbar.inflateMenu(MenuRes.section_toolbar)
                actionbar.setMenuItemVisible(IdRes.menu_not_on_first_page, !firstPageInFeed)
                actionbar.setMenuItemVisible(IdRes.menu_section_option, !section.isRestricted)
                actionbar.setMenuItemVisible(IdRes.menu_debug_options, FlipboardManager.isDebugBuild)
                actionbar.setMenuItemVisible(IdRes.menu_report_user, reportUserVisibility)
                actionbar.setCustomTitleView(LayoutRes.toolbar_title_view)
                actionbar.bindSection(section)
                actionbar.setMenuItemVisible(IdRes.menu_follow, section.isTopic && !section.isFollowed)
                // The follow label's wording depends on whether the section is already in the
                // feed.
                val remoteTopicFollowText = context.getString(
                    if (section.isInFeed) StringRes.topic_follow_to_your_feed_format else StringRes.topic_follow_with_name,
                    section.title
                )
                actionbar.setMenuItemTitle(IdRes.menu_follow, remoteTopicFollowText)
                actionbar.setupNavigation(true, isFirstPage, null)
                // The density entry shows the current density label, except on the first page or
                // when density is hidden.
                if (!isFirstPage && !FlipboardManager.instance.isDensityHidden) {
                    val str = SettingsDensityActivity.getDensityLabel(section.prominenceType, true)
                    val density = mgr.appContext.getString(StringRes.settings_density_title) + ": " + str
                    actionbar.setMenuItemTitle(IdRes.menu_density, density)
                } else {
                    actionbar.setMenuItemVisible(IdRes.menu_density, false)
                }
            } else {
                actionbar = toolbar
            }

            if (personalizedPage) {
                actionbar.showPersonalizedHeader(section, navFrom)
            } else {
                actionbar.hidePersonalizedHeader()
            }

            val firstItem = group.items.firstOrNull()
            sectionCover = firstItem != null && firstItem.isSectionCover
            val hasActionsMenu = section.hasActions() || personalizedPage || section.isTopic || section.isMagazine
            actionbar.showMenuItem(IdRes.menu_section_actions, hasActionsMenu, 0)
            val actionsMenu = actionbar.menu.findItem(IdRes.menu_section_actions)
            // Requires the actions item in the section toolbar menu to have an action view;
            // tapping it is routed to the same handler as a menu click.
            actionsMenu.actionView!!.setOnClickListener { menuItemClickListener.onMenuItemClick(actionsMenu) }

            val canEdit = section.isEditable && section.isOwner(mgr.currentUser)
            actionbar.addMenuItemClickListener(menuItemClickListener)
            // The cover option shows only on section cover pages, for followers who cannot edit
            // the section.
            val showCoverOption = !canEdit && section.isFollowed
            actionbar.setMenuItemVisible(IdRes.menu_cover_option, sectionCover && showCoverOption)
            actionbar.showMenuItem(IdRes.menu_share, section.meta.canShare, 2)
            actionbar.setMenuItemVisible(IdRes.menu_profile_link, profilePage && section.meta.profileSectionLink != null)
            val title: View? = actionbar.titleView
            if (title != null) {
                title.visibility = if (titleHidden) View.GONE else View.VISIBLE
                // The title is clickable, logo-capable and drop-arrow-capable only after the first
                // page.
                if (!isFirstPage) {
                    title.setOnClickListener(mastheadClickListener)

                    val titleView = title.findViewById<View>(IdRes.header_title) as FLTextIntf
                    // Attempt to render CMS image, otherwise render section title.
                    val meta = section.meta
                    // Inverted toolbars use the light masthead logo and others the dark one;
                    // without a valid logo the plain section title is shown.
                    val image = if (hideHeader) meta.mastheadLogoLight else meta.mastheadLogoDark
                    if (image != null && image.hasValidUrl()) {
                        val logoMediaView = title.findViewById<FLMediaView>(IdRes.header_title_image)
                        logoMediaView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        ImageLoader.with(title.context).load(image).withDefaults().into(logoMediaView)
                        logoMediaView.visibility = View.VISIBLE
                        titleView.setVisibility(View.GONE)
                    } else {
                        titleView.setText(section.title)
                        titleView.setTextColor(
                            if (hideHeader) title.context.getColorCompat(ColorRes.title_text_inverted)
                            else title.context.getThemeColor(AttrRes.header_text_color)
                        )
                    }

                    val arrowView = title.findViewById<ImageView>(IdRes.header_drop_arrow)
                    if (section.hidesDropArrow) {
                        arrowView.visibility = View.GONE
                    } else {
                        val color = if (hideHeader) -0x1
                        else title.context.getThemeColor(AttrRes.drop_arrow_tint)
                        arrowView.setColorFilter(ColorHelper.getColorFilter(color))
                        arrowView.setOnClickListener { title.performClick() }
                    }
                }
            }
            actionbar.setDividerEnabled(!hideSeparator)
            // Following is offered only on search pages that are not the first page (unless a
            // profile), for sections the user can follow, and never on section covers. It has to
            // be set before updateFollowButton reads it.
            followEnabled = isSearchPage && (!isFirstPage || profilePage) && section.canFollow(account2) && !sectionCover
            updateFollowButton(actionbar, section)
            // The toolbar is handed to the header only after it is fully configured.
            headerView.setToolbar(actionbar)
        }
    }

    /**
     * Only the section actions item is handled; every other id returns false, so it is not handled
     * here.
     */
    private fun onHeaderMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            IdRes.menu_section_actions -> {
                feedActionsViewModel.handleShareAction(
                    SectionNavigation(
                        findActivity(),
                        section,
                        if (sectionCover) "magazine_header" else "layout_nav_bar"
                    ),
                    SheetConfig.SectionSheetConfig(section)
                )
                true
            }
            else -> false
        }
    }

    /**
     * Read by refreshItems to pick the small padding.
     */
    fun setAudioPage(audioPage: Boolean) {
        this.audioPage = audioPage
    }

    /**
     * Read only when setupHeader inflates a new toolbar.
     */
    fun setFirstPageInFeed(firstPageInFeed: Boolean) {
        this.firstPageInFeed = firstPageInFeed
    }

    /**
     * Read by refreshItems for padding and by setupHeader for the separator.
     */
    fun setImagePage(imagePage: Boolean) {
        this.imagePage = imagePage
    }

    fun setVideoPage(videoPage: Boolean) {
        this.videoPage = videoPage
    }

    /**
     * Must be set before the last holder is added, since addItemViewHolder reads it then.
     */
    fun setSectionTilePage(sectionTilePage: Boolean) {
        this.sectionTilePage = sectionTilePage
    }

    /**
     * Read by setupHeader, which then leaves the header as it is.
     */
    fun setMagazineCoverPage(magazineCover: Boolean) {
        this.magazineCover = magazineCover
    }

    /**
     * Marks the page inverted, so setupHeader picks the inverted toolbar, and blocks the default
     * gradient.
     */
    fun setHeaderBackground(color: Int) {
        inverted = true
        defaultBackground = false
        setBackgroundColor(color)
    }

    /**
     * Show the default state.
     */
    fun showDefaultState() {
        // Marks the page personalized, so setupHeader shows the profile header and the
        // personalized toolbar header. Call before setupHeader; the final call also resets
        // inverted to false and applies the theme page background.
        hideTitle()
        headerShown = true
        personalizedPage = true
        alwaysHideSeperator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Returns its argument unchanged; the background comes from a fixed color when inverted and
     * from the theme otherwise.
     */
    fun setInvertedBackground(inverted: Boolean): Boolean {
        this.inverted = inverted
        defaultBackground = false
        val context = context

        setBackgroundColor(
            if (inverted) context.getColorCompat(ColorRes.inverted_background)
            else context.getThemeColor(AttrRes.page_background)
        )

        return inverted
    }

    /**
     * Show the section profile state.
     */
    fun showProfileState() {
        // Makes setupHeader show the section header for a profile, with the title and separator
        // hidden and a non-inverted background.
        hideTitle()
        headerShown = true
        profilePage = true
        alwaysHideSeperator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Show the magazine state.
     */
    fun showMagazineState() {
        // Makes setupHeader show the section picker instead of a toolbar.
        hideTitle()
        headerShown = true
        magazinePage = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Areas here are looked up by screen orientation, not by fitsOnScreen. Large screens only
     * adjust side padding and return early; other screens set all four sides.
     */
    fun applyItemPadding(leftRightPadding: Int, topBottomPadding: Int) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val count = itemViewHolders.size
        val items = items
        if (FlipboardManager.instance.isLargeScreen) {
            // Large-screen pages with one item keep their padding.
            if (items.size > 1) {
                for (i in 0 until count) {
                    val item = items.first()
                    if (fullBleed || item.isImage || item.isVideo) {
                        val area = template.getAreas(isPortrait)[i]
                        val view = itemViewHolders[i].view

                        var left = view.paddingLeft
                        val top = view.paddingTop
                        var right = view.paddingRight
                        val bottom = view.paddingBottom

                        val padding = resources.getDimensionPixelSize(DimenRes.group_2column_layout_padding)

                        // Only sides that do not touch the page edge get the column padding; .99
                        // allows for float rounding. Example: x 0.5 and width 0.5 sum to 1.0, so
                        // only the left side is padded.
                        if (area.getX(isPortrait) > 0) {
                            left = padding
                        }

                        if (area.getX(isPortrait) + area.getWidth(isPortrait) < .99) {
                            right = padding
                        }
                        view.setPadding(left, top, right, bottom)
                    }
                }
            }
            return
        }
        for (i in 0 until count) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(isPortrait)[i]
            val item = items[i]
            if (FlipboardManager.instance.isLargeScreen && (item.type == null || item.isImage)) {
                view.setPadding(0, 0, 0, 0)
            } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                // full bleed
                if (item.type == null || item.isImage) {
                    view.setPadding(0, 0, 0, 0)
                }
            } else if (item.isVideo && FlipboardManager.instance.isLargeScreen || item.isSection || item.isAudio) {
                // Videos on large screens, section links and audio items get no padding.
                view.setPadding(0, 0, 0, 0)
            } else {
                // default padding
                view.setPadding(
                    if (area.getX(isPortrait) == 0F) topBottomPadding else leftRightPadding,
                    leftRightPadding,
                    if (area.getX(isPortrait) + area.getWidth(isPortrait) == 1F) topBottomPadding else leftRightPadding,
                    leftRightPadding)
            }
        }
        // if full bleed and first item is not a post do not add padding to FIRST ITEM
        if (fullBleed && items.isNotEmpty() && items[0].type != null && !items[0].isPost) {
            // Runs after the loop so it overrides the first holder's padding; needs at least one
            // holder when items are present.
            val view = itemViewHolders[0].view
            view.setPadding(0, 0, 0, 0)
        }
        if (fullMargin) {
            // Keeps only the first holder's top padding; assumes at least one holder exists.
            val view = itemViewHolders[0].view
            view.setPadding(0, view.paddingTop, 0, 0)
        }
    }

    /**
     * Subclasses return false to skip the display tracking and metrics in onActiveChanged.
     */
    open fun isTrackingEnabled(): Boolean {
        return true
    }

    /**
     * Does nothing when the group has no verifications. onReleased finishes the current session
     * before calling this, so each press starts a fresh session.
     */
    fun updateOpenMeasurement() {
        val verifications = group.openMeasurementVerification
        if (verifications != null) {
            openMeasurementSession = OpenMeasurementSession.create(this, context, verifications)
        }
    }

    override fun drawPage(canvas: Canvas, i: Int) {
        draw(canvas)

        // The cast requires this page to sit directly in a FlippingContainer; the scrubber is
        // drawn for the container's position.
        val parent = getParent() as FlippingContainer
        scrubber?.drawForPage(canvas, parent.position)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (debugPaint != null && layouts.isEnabled)
            drawDebugScores(canvas, debugPaint)
    }

    /**
     * Every change is forwarded to the press tracker; tracking and pagebox reporting run only on
     * activation. The return value is the argument.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        visibilityTracker.onPressedChanged(active)
        if (active && isTrackingEnabled()) {
            itemsOnPage = ArrayList(items.size)
            // List items are replaced by the items referring to them
            for (item in items) {
                // A list item is replaced by the items that refer to it, and contributes nothing
                // when it has none.
                if (item.isType("list")) {
                    item.referredByItems?.let { itemsOnPage.addAll(it) }
                } else {
                    itemsOnPage.add(item)
                }
            }
            // zip pairs holders and items up to the shorter list, and the reporting runs on the
            // computation scheduler.
            Observable.just<List<Pair<SectionItemView, FeedItem>>>(itemViewHolders zip itemsOnPage)
                .subscribeOnComputation()
                .doOnNext { trackSectionItems(it) }
                .subscribe(IgnoringObserver())

            // Report the display metrics of the items on this page
            itemsOnPage.mapNotNull { it.metricValues?.display ?: it.refersTo?.metricValues?.display }
                .forEach { AdManager2.logAdMetricDefault(it, null, false, false) }
        }
        if (active && group.isPageboxUsed) {
            submitPageboxUsage()
        }
        return active
    }

    override fun onReleased(dwellInMillis: Long) {
        // Ad pages skip this; other pages log the viewed metric with dwell time, item count and
        // impressions counted since onPressed.
        if (group.pageType != Group.PageType.AD) {
            group.franchiseMeta?.item?.flintAd?.apply {
                metricValues?.viewed?.let { AdManager2.logAdMetricWithValue(it, dwellInMillis, itemsOnPage.size, impressionCount.get(), false) }
            }
        }
        // Ends the impression counting started in onPressed.
        subscription?.dispose()
        subscription = null

        openMeasurementSession?.finish()

        // The native custom template ad is destroyed on every release.
        group.franchiseMeta?.item?.flintAd?.item?.dfpNativeCustomTemplateAd?.apply {
            this.destroy()
        }

        // Prepares a new viewability session for the next press.
        updateOpenMeasurement()
    }

    override fun getView(): SectionPageView {
        return this
    }

    override fun onPressed() {
        // Only events for the exact ad object of the first item (identity, not equality) are
        // counted.
        impressionCount.set(0)
        subscription = AdManager2.impressionBus.events().doOnNext {
            if (it === group.items.firstOrNull()?.flintAd) {
                impressionCount.incrementAndGet()
            }
        }.subscribe()

        group.franchiseMeta?.item?.flintAd?.let { flintAd ->
            if (flintAd.item.dfpNativeCustomTemplateAd != null) {
                AdManager2.logImpression(
                    flintAd.impressionValue,
                    AdManager2.AdEvent2.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    false,
                    flintAd,
                    this
                )
            }
        }

        openMeasurementSession?.apply {
            // The session is started and records one impression on each press.
            start()
            trackImpression()
        }
    }

    /**
     * A page of this type is one screen; subclasses with inner pages override these.
     */
    open fun getPageCount(): Int = 0
    override fun getCurrentPage(): Int = 0
    open fun setCurrentPage(currentPage: Int) {}
    open fun setNextViewIndex(pageIndex: Int) {}

    protected open fun drawDebugScores(canvas: Canvas, textPaint: Paint) {
        // Draws each area's score from Group.scoreItem beside its view, stopping at the shorter of
        // areas and holders.
        if (itemViewHolders.isEmpty()) {
            return
        }
        val width = canvas.width
        val height = canvas.height - resources.getDimensionPixelSize(DimenRes.group_debug_score_padding)
        val listIterator = template.getAreas(fitsOnScreen).withIndex()
        for ((index, area) in listIterator) {
            if (index >= itemViewHolders.size) break
            val view = itemViewHolders[index].view
            val reasoning = StringBuilder()
            val score = Group.scoreItem(width, height, area, section, items[index], fitsOnScreen, reasoning)
            canvas.drawText("Score: $score why: $reasoning", view.x + 50, (view.y + view.height / 2), textPaint)
        }
    }

    fun refreshItems() {
        // Each item is bound to the holder at its index; items past the holder count are reported
        // and stay unbound, and holders past the item count are left untouched.
        val n = items.size
        val vhn = itemViewHolders.size
        for (i in 0 until n) {
            val item = items[i]
            if (i < vhn) {
                val vh = itemViewHolders[i]
                vh.bind(parentSection, section, item)
                if (vh is PageboxItem) {
                    vh.setPagebox(group.pagebox)
                }
            } else {
                // Report a mismatch between the number of item view holders and the number of items.
                CrashReporting.report(IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"), JsonMapper.toJson(items) + "\n\nnumber of items = $n\nnumber of itemViewHolders = $vhn")
            }
        }
        val leftRightPadding: Int
        val topBottomPadding: Int
        // Media pages use the small padding everywhere; other pages use medium inner padding and
        // large outer padding.
        if (imagePage || videoPage || audioPage) {
            leftRightPadding = resources.getDimensionPixelSize(DimenRes.section_page_small_padding)
            topBottomPadding = resources.getDimensionPixelSize(DimenRes.section_page_small_padding)
        } else {
            leftRightPadding = resources.getDimensionPixelSize(DimenRes.section_page_medium_padding)
            topBottomPadding = resources.getDimensionPixelSize(DimenRes.section_page_large_padding)
        }
        applyItemPadding(leftRightPadding, topBottomPadding)
        // Binding can change the group's ad data, so the viewability session is rebuilt
        // afterwards.
        updateOpenMeasurement()
    }

    fun hideTitle() {
        // The flag also applies to a toolbar created later by setupHeader; hiding the title always
        // hides the separator too.
        titleHidden = true
        headerView?.toolbar?.titleView?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Shows the follow button when following is enabled for this page and allowed for the section,
     * otherwise the personalize button where the section supports it.
     */
    private fun updateFollowButton(toolbar: FLToolbar?, section: Section) {
        if (followEnabled) {
            val instance = FlipboardManager.instance
            // Allowed when the user belongs to the magazine target, the section is not a magazine,
            // or the magazine is not public.
            if (section.meta.magazineTarget?.let { instance.currentUser.isMemberOf(it) } == true || !section.isMagazine || !section.isPublicMagazine()) {
                if (toolbar != null) {
                    // Uses the user's own copy of the section when there is one, so the button
                    // shows the current follow state.
                    val currentSection = instance.currentUser.getSectionById(section.remoteId) ?: section
                    toolbar.setupFollowButton(currentSection, navFrom)
                }
                toolbar?.hidePersonalizeButton()
                toolbar?.setMenuItemVisible(IdRes.menu_personalize, false)
                return
            }
        }
        toolbar?.setFollowButtonVisibility(View.GONE)
        val currentSection = FlipboardManager.instance.currentUser.findSection(section.remoteId) ?: section
        // Magazines always get the personalize button and a visible menu item; other sections get
        // the button with the menu item hidden, or neither when they cannot personalize or are
        // locked.
        if (!currentSection.isMagazine && (!currentSection.canPersonalize() || currentSection.isPersonalizationLocked)) {
            toolbar?.hidePersonalizeButton()
            toolbar?.setMenuItemVisible(IdRes.menu_personalize, false)
        } else {
            toolbar?.setupPersonalizeButton(currentSection)
            toolbar?.setMenuItemVisible(IdRes.menu_personalize, currentSection.isMagazine)
        }
    }

    private fun showStatusMessage(item: FeedItem, messageResId: Int) {
        // Replacing one entry keeps the list size, so the loop bound taken here stays valid.
        val count = itemViewHolders.size
        for (i in 0 until count) {
            val itemHolder = itemViewHolders[i]

            // If the associated item views match the item in question
            if (itemHolder.item != null && itemHolder.item == item) {
                // The placeholder goes in the same list slot and child index, so it takes the
                // item's area and drawing order.
                val statusHolder = InflatedItemView(context, this, LayoutRes.item_unwanted)
                val statusText = statusHolder.view.findViewById<View?>(IdRes.item_status_text) as FLTextIntf
                statusText.setText(resources.getString(messageResId))
                // Replace item holder with status holder
                itemViewHolders.remove(itemHolder)
                itemViewHolders.add(i, statusHolder)
                val index = indexOfChild(itemHolder.view)
                removeView(itemHolder.view)
                addView(statusHolder.view, index)
                // Remembers the original so an unmute can put it back.
                hiddenViewHolders[itemHolder] = statusHolder
            }
        }
    }

    private fun unhideItemsFromSource(sourceDomain: String) {
        // Only holders hidden by showStatusMessage can be restored. They are put back at the
        // position of their status view. The hiddenViewHolders entry is removed once restored.
        val sourceItems = hiddenViewHolders.keys.filter { it.item.sourceDomain == sourceDomain }
        for (itemHolder in sourceItems) {
            val statusHolder = hiddenViewHolders[itemHolder]
            if (statusHolder != null) {
                val index = itemViewHolders.indexOf(statusHolder)
                // Adding before removing puts the original back at the placeholder's exact list
                // position.
                itemViewHolders.add(index, itemHolder)
                itemViewHolders.remove(statusHolder)
                val statusIndex = indexOfChild(statusHolder.view)
                removeView(statusHolder.view)
                addView(itemHolder.view, statusIndex)
                hiddenViewHolders.remove(itemHolder)
            }
        }
    }

    /**
     * True only for profile sections with a user id; used for the report-user menu item.
     */
    private val reportUserVisibility: Boolean
        get() = section.isProfile && section.userId != null

    /**
     * Whether subView is a full-width image-right post whose image width is shared
     * with the other such posts on the page.
     */
    private fun isImageRightLayout(item: FeedItem?, subViewArea: SectionPageTemplate.Area, subView: View): Boolean {
        return item != null && subView is FeedItemView && subViewArea.getWidth() == 1.0f && items.size > 1 && !section.meta.numbered &&
                subView.layout == FeedItemView.ItemLayout.IMAGE_RIGHT
    }

    private fun submitPageboxUsage() {
        // Reports nothing unless both a pagebox and its hints exist.
        val pagebox = group.pagebox ?: return

        val pageboxHints = pagebox.pageboxHints ?: return

        UsageEvent.create(
            UsageEvent.EventAction.pagebox_display,
            UsageEvent.EventCategory.section
        )
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
            .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
            .set(UsageEvent.CommonEventData.type, pagebox.usageType)
            .apply {
                // The item count is added only when the pagebox has an item list, and counts only
                // displayable items.
                pagebox.items?.let { list ->
                    set(
                        UsageEvent.CommonEventData.number_items,
                        list.filterDisplayable().size
                    )
                }
            }
            .submit()
    }
}
