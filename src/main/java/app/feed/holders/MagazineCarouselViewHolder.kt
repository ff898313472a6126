/*
 * Shows recommended magazines as a horizontally paged carousel in the feed and reports which ones
 * were seen. The companion factory builds the root view, and the constructor finds the views, sets
 * the framing text, paging and spacing, and adds a scroll listener. bind stores the
 * RecommendedMagazinesItem, installs a MagazineListAdapter over its section items, starts a
 * commentary fetch keyed by section social id, and reports that the pagebox was displayed. The
 * scroll listener reads the stored item, so bind must run before any scroll comes to rest.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import app.R
import app.feed.SectionActions
import flipboard.gui.HorizontalEdgeItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.MagazineListAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section

class MagazineCarouselViewHolder private constructor(
    itemView: View,
    private val sectionViewUsageTracker: SectionViewUsageTracker,
    private val actionHandler: SectionActions
) : ItemViewHolder(itemView) {

    private val headerText: TextView = itemView.findViewById(R.id.magazine_rec_framing_header)
    private val subheaderText: TextView = itemView.findViewById(R.id.magazine_rec_framing_subheader)
    private val carouselList: RecyclerView = itemView.findViewById(R.id.magazine_carousel_list)
    /**
     * Assigned in bind and read by the scroll listener, so bind must come before the first idle
     * scroll event.
     */
    private lateinit var followDiscoveryItem: RecommendedMagazinesItem
    private val layoutManager: LinearLayoutManager

    init {
        val context = itemView.context

        headerText.setText(context.getString(R.string.carousel_recommended_magazines_header))
        subheaderText.setText(context.getString(R.string.carousel_recommended_magazines_subheader))

        // Makes a fling settle on a single magazine instead of stopping part way between items.
        PagerSnapHelper().attachToRecyclerView(carouselList)
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        carouselList.setLayoutManager(layoutManager)

        val itemSpacing = context.resources.getDimensionPixelSize(R.dimen.magazine_carousel_spacing)
        carouselList.addItemDecoration(
            HorizontalEdgeItemDecoration(itemSpacing)
        )
        // Lets the list's height follow its content instead of the height set in the inflated
        // layout.
        carouselList.getLayoutParams().height = RecyclerView.LayoutParams.WRAP_CONTENT

        carouselList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // report the items in view once scrolling has stopped
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The visible positions are clamped into the list's bounds because the layout
                    // manager returns NO_POSITION (-1) when nothing is laid out. For example,
                    // first 1 and last 3 on 5 items gives subList(1, 4), which covers items 1 to
                    // 3, and a first position of -1 becomes 0.
                    followDiscoveryItem.sectionItems
                        .let { it.subList(
                            layoutManager.findFirstVisibleItemPosition().coerceIn(0, it.lastIndex),
                            layoutManager.findLastVisibleItemPosition().coerceIn(0, it.lastIndex) + 1 ) }
                        .let { it.map { it.item.legacyItem } }
                        .let { sectionViewUsageTracker.trackItemsViewed(it, followDiscoveryItem.franchiseItem.legacyItem) }
                }
            }
        })
    }

    override fun bind(item: PackageItem, section: Section) {
        // The adapter must bind only RecommendedMagazinesItem here, because any other PackageItem
        // fails this cast.
        followDiscoveryItem = item as RecommendedMagazinesItem

        val sectionItems = followDiscoveryItem.sectionItems
        // A new adapter is created on every bind, so a recycled holder shows only the magazines of
        // the item just bound.
        val adapter: MagazineListAdapter = MagazineListAdapter(section, actionHandler, sectionItems)
        carouselList.setAdapter(adapter)

        indexBySocialId(sectionItems)

        val franchiseFeedItem = followDiscoveryItem.franchiseItem.legacyItem
        // This runs on every bind, rebinds of a recycled holder included, and passes the franchise
        // item's insert index with it.
        sectionViewUsageTracker.trackPageboxDisplayed(section, franchiseFeedItem, "pageboxCarousel", "recommended_topic_magazines", franchiseFeedItem.itemInsertIndex)
    }

    /**
     * Maps each item that has a section social id to that id and hands the map to the commentary
     * service. Items without an id are skipped, and when two items share an id, associateBy keeps
     * the later one.
     */
    private fun indexBySocialId(sectionItems: List<SectionItem>) {
        val commentaryService = FlipboardManager.instance.commentaryService

        sectionItems.map { it.item.legacyItem }
            .filter { it.section?.socialId != null }
            .associateBy { it.section!!.socialId!! }
            .let { commentaryService.fetchForItems(it) }
    }

    companion object CarouselViewFactory {

        /**
         * Inflates feed_carousel into a new full-width, content-height ConstraintLayout, which
         * becomes the holder's root view.
         */
        fun create(parent: ViewGroup, sectionViewUsageTracker: SectionViewUsageTracker, actionHandler: SectionActions): MagazineCarouselViewHolder {
            val root = ConstraintLayout(parent.context).apply {
                layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            LayoutInflater.from(parent.context).inflate(R.layout.feed_carousel, root, true)

            return MagazineCarouselViewHolder(root, sectionViewUsageTracker, actionHandler)
        }

    }
}
