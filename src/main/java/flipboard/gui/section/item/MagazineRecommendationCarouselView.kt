/*
 * Shows a header, a subheader and a horizontal, page-snapping list of a feed item's child items,
 * and reports which children are on screen. bind stores the item and section, asks the commentary
 * service to fetch data for children that have a social id, and installs a new MagazineAdapter on
 * each call. The scroll listener set up in init reads the stored feedItem whenever scrolling
 * stops, so bind must run before the list can be scrolled. setActive logs a pagebox view and tells
 * the host activity about activation and deactivation.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper


import flipboard.gui.FLTextView
import flipboard.gui.HorizontalEdgeItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

import app.feed.getActivity

import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

/**
 * View that displays recommended magazines in a horizontal carousel.
 */
class MagazineRecommendationCarouselView(context: Context) : ConstraintLayout(context), SectionItemView {
    /**
     * Inflating with this as the root attaches the layout to this view and returns this view, so
     * the lookups below search its own children.
     */
    private val rootView = LayoutInflater.from(context).inflate(LayoutRes.magazine_recommendation_card_carousel_view, this)
    private val headerView = rootView.findViewById<FLTextView>(IdRes.magazine_rec_framing_header)
    private val subheaderView = rootView.findViewById<FLTextView>(IdRes.magazine_rec_framing_subheader)
    private val carouselList = rootView.findViewById<RecyclerView>(IdRes.magazine_carousel_list)
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * Set only by bind; setActive and the scroll listener throw
     * UninitializedPropertyAccessException if they run first.
     */
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    /**
     * When null, both visible-item tracking and pagebox logging are skipped.
     */
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        carouselList.layoutManager = layoutManager
        carouselList.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A null child list means nothing is tracked for this scroll.
                    val items = feedItem.items ?: return
                    val totalItemCount = items.size
                    val lastIndex = totalItemCount - 1
                    // Both ends are clamped into the list before slicing; with 5 items and
                    // positions 3 to 4 visible, lastIndex is 4 and the slice is 3 until 5, giving
                    // items 3 and 4, while a position of -1 clamps to 0.
                    val visibleItems = items.subList(
                        layoutManager.findFirstVisibleItemPosition().coerceIn(0, lastIndex),
                        layoutManager.findLastVisibleItemPosition().coerceIn(0, lastIndex) + 1
                    )
                    sectionViewUsageTracker?.trackVisibleItems(visibleItems, feedItem)
                }
            }
        })
    }

    override fun isSticky(): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun setPosition(position: Int): Boolean = false

    override fun setActive(active: Boolean): Boolean {
        if (active) {
            // Logged on every activation, with the item's insert index as the position.
            sectionViewUsageTracker?.logPageboxViewed(section, feedItem, "pageboxCarousel", "recommended_topic_magazines", feedItem.itemInsertIndex)
            getActivity(this).onItemViewActivated(false, false)
        } else {
            getActivity(this).onItemViewDeactivated()
        }
        // Reports the requested state back unchanged.
        return active
    }

    override fun bind(sidebarSection: Section?, section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = section

        // Set header and subheader
        headerView.text = context.getString(StringRes.magazine_recommendation_header)
        subheaderView.text = context.getString(StringRes.magazine_recommendation_subheader)

        // The snap helper and item decoration are attached on the first bind only.
        val snapHelper = PagerSnapHelper()
        // Runs before the adapter is set; with null children no fetch happens and the adapter gets
        // an empty list.
        feedItem.items?.let { registerSocialItems(it) }
        carouselList.adapter = MagazineAdapter(
            section = section,
            magazineList = feedItem.items ?: emptyList()
        )
        // A PagerSnapHelper registers itself as the list's fling listener, so a non-null listener
        // means one is attached and the helper built above is dropped.
        if (carouselList.onFlingListener == null) snapHelper.attachToRecyclerView(carouselList)
        val padding = resources.getDimensionPixelSize(DimenRes.carousel_item_spacing)
        // Checking the count keeps repeated binds from stacking more edge spacing.
        if (carouselList.itemDecorationCount == 0) carouselList.addItemDecoration(HorizontalEdgeItemDecoration(padding))
    }

    /**
     * Hands the items that have a social id, keyed by that id, to the commentary service.
     */
    private fun registerSocialItems(items: List<FeedItem>) {
        val commentary = FlipboardManager.instance.commentaryService
        // associateBy keeps the last item for a repeated social id, and the filter above ensures
        // the ids read with !! are non-null.
        val sectionMapFiltered = items
            .filter { it.section?.socialId != null }
            .associateBy { it.section!!.socialId!! }
        commentary.fetchForItems(sectionMapFiltered)
    }
}
