/*
 * Lays out a vertical column of header, pager and indicator inside a frame, with the arrow hint
 * floating at the end edge. An inner PagerAdapter builds the pages from the items given to
 * setItems and the views made by the ViewAdapter. The pager has no pages while no ViewAdapter is
 * set. setViewAdapter only stores the adapter, and pages are built when setItems or reloadPages
 * installs a fresh PagerAdapter. Live pages are kept in pageViews by position, and removed ones in
 * recycled by view type; a removed view is handed back as convertView when a page of that type is
 * created again. The page-change listener feeds the indicator, each live page's offset and the
 * optional outside listener.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.R
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A horizontal carousel: a header (title and ad label) over a pager whose pages the [ViewAdapter]
 * creates, with a page indicator below and an arrow hint over the first page. Inflated from layouts.
 */
class CarouselView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /** Creates the page views of a carousel; views are recycled by item view type. */
    interface ViewAdapter<T> {
        /**
         * The returned type keys the recycle pool: a removed view is offered again only to an item
         * of the same type.
         */
        fun getItemViewType(item: T, position: Int): Int
        /**
         * convertView is a removed page of the same view type, or null. The returned view is added
         * straight to the pager, so it must not still have a parent.
         */
        fun createItemView(item: T, position: Int, convertView: View?, parent: ViewGroup): View
    }

    interface CarouselAdapter<T> : ViewAdapter<T>

    /** A page that is told its size and how far it is scrolled away from the centre (-1..1). */
    interface CarouselPage {
        /**
         * Called when the page is created, with the pager's current size. That size is 0 by 0
         * before the pager has been laid out.
         */
        fun setSize(width: Int, height: Int)
        fun setPageOffset(offset: Float)
    }

    private val header = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val titleView = TextView(context).apply { visibility = GONE }
    private val adLabel = TextView(context).apply { setText(R.string.ad); visibility = GONE }
    private val pager = SyncedViewPager(context)
    private val indicator = CarouselIndicatorView(context, context.getString(R.string.carousel_style_bar), this)
    private val arrowHint = TextView(context).apply { text = "\u203A"; textSize = 32f; visibility = GONE }

    private var viewAdapter: ViewAdapter<Any?>? = null
    private var items: List<*> = emptyList<Any?>()
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null
    /**
     * Pages the pager has created, by adapter position. getViewAt, viewCount and usesDefaultColors
     * read only these, so a position that isn't instantiated gives null.
     */
    private val pageViews = HashMap<Int, View>()
    /**
     * Views removed from the pager, by view type, waiting to be reused as convertView.
     */
    private val recycled = HashMap<Int, ArrayList<View>>()

    /**
     * 0 while the header is gone. Otherwise it is the height from the last measure pass, so it is
     * also 0 before the first layout.
     */
    val headerHeight: Int
        get() = if (header.visibility == GONE) 0 else header.measuredHeight

    val viewCount: Int
        get() = pageViews.size

    init {
        header.addView(titleView)
        header.addView(adLabel)
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(header, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        column.addView(pager, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        column.addView(indicator, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(arrowHint, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        pager.adapter = PageAdapter()
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // For position 2 and offset 0.25, the loop below gives page 1 the offset -1.25,
                // page 2 -0.25 and page 3 0.75.
                indicator.setScrollPosition(position, positionOffset)
                // Each page learns how far it is from the centre: the current one moves 0..-1,
                // the next one 1..0.
                pageViews.forEach { (index, view) -> (view as? CarouselPage)?.setPageOffset(index - position - positionOffset) }
                pageChangeListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                // The hint goes away once a later page is selected and does not come back on the
                // way back to page 0. Only showArrowHint shows it again.
                if (position > 0) {
                    arrowHint.visibility = GONE
                }
                pageChangeListener?.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                pageChangeListener?.onPageScrollStateChanged(state)
            }
        })
    }

    /**
     * The cast erases the element type, so the adapter must accept whatever element type setItems
     * is given. A mismatch surfaces only inside the adapter's own code.
     */
    @Suppress("UNCHECKED_CAST")
    fun setViewAdapter(adapter: ViewAdapter<*>) {
        viewAdapter = adapter as ViewAdapter<Any?>
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        pageChangeListener = listener
    }

    /**
     * Keeps the caller's list itself, so getCount sees later changes to it. Every page is rebuilt
     * without restoring the current one.
     */
    fun setItems(items: List<*>) {
        this.items = items
        indicator.setIndicatorCount(items.size)
        reloadPages(false)
    }

    /** Scrolling either pager scrolls the other. */
    fun setSyncedViewPager(syncedPager: SyncedViewPager) {
        pager.setViewPager(syncedPager)
        syncedPager.setViewPager(pager)
        pager.setSyncEnabled(true)
        syncedPager.setSyncEnabled(true)
    }

    fun showArrowHint() {
        // Shows the hint only while the first page is current; on any other page it hides it.
        arrowHint.visibility = if (pager.currentItem == 0) VISIBLE else GONE
    }

    fun showAdLabel() {
        adLabel.visibility = VISIBLE
        header.visibility = VISIBLE
    }

    fun setSectionAndItem(section: Section, item: FeedItem) {
        // The item's own title wins over the section's. When the chosen title is null or empty,
        // the title view is hidden.
        val title = item.title ?: section.title
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) GONE else VISIBLE
    }

    fun getViewAt(position: Int): View? = pageViews[position]

    /** Pages of a multi-page item are shown over a full-bleed image and use the alternate indicator colours. */
    fun usesDefaultColors(position: Int): Boolean = (pageViews[position] as? SectionItemView)?.item?.isMultiPage != true

    /** Drops every page so the adapter creates them again; keeps the current page if [keepPosition]. */
    fun reloadPages(keepPosition: Boolean) {
        // Read before the pages are dropped and the adapter replaced, so the old page can be
        // restored afterwards.
        val current = pager.currentItem
        pageViews.clear()
        recycled.clear()
        pager.adapter = PageAdapter()
        // The bounds check keeps out a stale position when the list got shorter. For example, page
        // 5 with 3 items left is not restored.
        if (keepPosition && current < items.size) {
            pager.setCurrentItem(current, false)
        }
    }

    private inner class PageAdapter : PagerAdapter() {
        /**
         * Reports no pages until a ViewAdapter exists, so the non-null assertion in
         * instantiateItem is reached only once one is set.
         */
        override fun getCount() = if (viewAdapter == null) 0 else items.size

        /**
         * The key object of each page is the view itself, because instantiateItem returns it.
         */
        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val adapter = viewAdapter!!
            val item = items[position]
            val type = adapter.getItemViewType(item, position)
            // Reuses the most recently removed view of this type, or passes null when none is
            // waiting.
            val convertView = recycled[type]?.removeLastOrNull()
            val view = adapter.createItemView(item, position, convertView, container)
            // The type tag lets destroyItem pool the view without asking the adapter again. The
            // lines below give the page the container's size and a starting offset equal to its
            // whole-page distance from the current page, for example 1 for the next page, until
            // scrolling updates it.
            view.setTag(R.id.carousel_view_type, type)
            (view as? CarouselPage)?.setSize(container.width, container.height)
            (view as? CarouselPage)?.setPageOffset((position - pager.currentItem).toFloat())
            pageViews[position] = view
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)
            // Unmaps the position only if it still holds this very view, so a different view
            // already mapped there stays.
            if (pageViews[position] === view) {
                pageViews.remove(position)
            }
            // A view without the type tag is removed but not pooled.
            val type = view.getTag(R.id.carousel_view_type) as? Int ?: return
            recycled.getOrPut(type) { ArrayList() }.add(view)
        }
    }
}
