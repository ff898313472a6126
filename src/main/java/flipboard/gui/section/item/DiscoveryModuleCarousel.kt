/*
 * Builds a horizontally scrolling carousel of tiles for a section item. The constructor reads XML
 * attributes to choose the tile type, inflates the matching layout, and sets up spacing, centre
 * snapping and a scroll listener on the RecyclerView. bindContent fills in the title and subtitle,
 * links each child item to this group, submits the children to a fresh SectionTileAdapter and
 * reports the visible tiles once after the next layout. After that, tiles are reported again each
 * time a scroll settles, but only while setActive has marked the view active. setActive also
 * switches the activity between setRotationState and restoreOrientation.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.HorizontalEdgeItemDecoration
import flipboard.model.FeedItem
import app.R
import app.util.setTextOrHide
import app.feed.CenterSnapHelper as CarouselSnapHelper
import app.feed.getActivity

/**
 * A group item that represents carousels of tiles of type [AdapterTileType.STANDARD_SQUARE] or
 * [AdapterTileType.TALL], depending on XML configuration.
 */
class DiscoveryModuleCarousel
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseSectionItemView(context, attrs, defStyleAttr) {

    // Comes from the itemSpacing attribute and falls back to the
    // discovery_module_carousel_item_spacing dimension; together with tileOffset it sizes the edge
    // decoration.
    private val itemSpacing: Int

    private val adapterTileType: AdapterTileType
    private val tileLayoutRes: Int
    private val tileOffset: Int
    private val itemView: View
    private val recyclerView: RecyclerView
    private val titleView: TextView
    private val subtitleView: TextView?
    private lateinit var discoveryModuleCarouselAdapter: SectionTileAdapter
    // Holds the children last submitted to the adapter; trackVisibleItems maps layout positions
    // onto this list, so it must match the adapter contents.
    private var items: List<FeedItem> = emptyList()
    // Mirrors the last setActive call and gates only the scroll-idle tracking, not the one-shot
    // tracking after layout.
    private var activeFlag: Boolean = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DiscoveryModuleView, 0, 0)
        itemSpacing = typedArray.getDimensionPixelSize(R.styleable.DiscoveryModuleView_itemSpacing,
                context.resources.getDimensionPixelSize(R.dimen.discovery_module_carousel_item_spacing))
        // The attribute is read as an index into AdapterTileType.values(); when it is absent the
        // default -1 makes getOrNull return null, so STANDARD_SQUARE is used.
        adapterTileType = AdapterTileType.values().getOrNull(
                typedArray.getInt(R.styleable.DiscoveryModuleView_adapterTileType, -1))
            ?: AdapterTileType.STANDARD_SQUARE
        typedArray.recycle()

        // The when covers both enum values, so tileLayoutRes and tileOffset are each assigned
        // exactly once.
        when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> {
                tileLayoutRes = R.layout.content_card_action_tile
                tileOffset = context.resources.getDimensionPixelOffset(R.dimen.action_tile_offset)
            }
            AdapterTileType.TALL -> {
                tileLayoutRes = R.layout.content_card_tall_tile_view
                tileOffset = context.resources.getDimensionPixelOffset(R.dimen.tall_tile_offset)
            }
        }

        // Because this view is passed as the root, the layout is attached here and inflate returns
        // this view itself.
        itemView = LayoutInflater.from(context).inflate(tileLayoutRes, this)
        recyclerView = itemView.findViewById(R.id.discovery_module_recycler_view)
        titleView = itemView.findViewById(R.id.discovery_module_title_view)
        // This id may be absent from the chosen layout, which makes the field null; bindContent
        // therefore uses a safe call.
        subtitleView = itemView.findViewById(R.id.primaryText)

        recyclerView.addItemDecoration(HorizontalEdgeItemDecoration(itemSpacing, tileOffset))
        CarouselSnapHelper().attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reacting only to the idle state reports once per settled scroll instead of on
                // every intermediate state.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && activeFlag) {
                    trackVisibleItems()
                }
            }
        })
    }

    override fun bindContent() {
        discoveryModuleCarouselAdapter = SectionTileAdapter(adapterTileType, section)
        titleView.setTextOrHide(item.title)
        subtitleView?.setTextOrHide(item.subtitle)
        // A null child list becomes empty, so the adapter and tracking still work with no tiles.
        items = item.items ?: emptyList<FeedItem>()
        // Each child item points back to this group item.
        items.forEach {
            it.parentGroup = feedItem
        }
        discoveryModuleCarouselAdapter.submitList(items)
        recyclerView.adapter = discoveryModuleCarouselAdapter
        // Visible positions are only known after layout, so tracking waits for the next global
        // layout; the listener removes itself and runs once per bind.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                trackVisibleItems()
            }
        })
    }

    override fun setActive(active: Boolean): Boolean {
        super.setActive(active)
        activeFlag = active
        if (active) {
            getActivity().setRotationState(false, false)
        } else {
            getActivity().restoreOrientation()
        }
        // Returns the requested state, whatever the superclass returned.
        return active
    }

    private fun trackVisibleItems() {
        val currentSection = section ?: return
        val tracker = sectionViewUsageTracker ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // An empty list leaves no range to clamp the positions into.
        if (items.isEmpty()) return
        // This is the last valid index, not a count: 5 items give 4. A -1 position (nothing
        // visible) is clamped up to 0.
        val itemCount = items.size - 1
        val firstVisiblePosition =
            layoutManager.findFirstVisibleItemPosition().coerceIn(0, itemCount)
        val lastVisiblePosition =
            layoutManager.findLastVisibleItemPosition().coerceIn(0, itemCount)
        // subList excludes its end index, hence the +1: first 1 and last 3 track items 1, 2 and 3.
        tracker.trackItems(
            items.subList(firstVisiblePosition, lastVisiblePosition + 1),
            feedItem,
            currentSection,
            "discovery_module_carousel"
        )
    }
}
