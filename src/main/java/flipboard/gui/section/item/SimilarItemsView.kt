/*
 * Shows an optional child item view above a horizontal RecyclerView of similar items. onMeasure
 * sizes the recycler first, then gives the child the full width and whatever height is left.
 * onLayout stacks the child and then the recycler from the top padding, and records a corner that
 * onInterceptTouchEvent uses to leave presses and drags in that area to the list. bind must run
 * before getItem, since feedItem and section are lateinit, and setChildView adds the child as a
 * view of this group.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarItemsAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import app.feed.getActivity

class SimilarItemsView(context: Context) : MarginViewGroup(context), SectionItemView {
    private val recyclerView by bindView<RecyclerView>(R.id.yg)
    var adapter: SimilarItemsAdapter? = null
    lateinit var feedItem: FeedItem
    lateinit var section: Section
    private var childView: SectionItemView? = null
    /**
     * Set only in onLayout; before the first layout both are 0, so every press and drag with
     * non-negative coordinates is left uncaught.
     */
    private var recyclerTop = 0
    private var recyclerLeft = 0
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.O1, this)
    }

    override fun setPosition(offset: Int): Boolean {
        return false
    }

    override fun setActive(active: Boolean): Boolean {
        if (active) {
            // Passes activation to whatever getActivity returns and then returns the given flag
            // unchanged.
            getActivity().onItemActivated(false, false)
        } else {
            getActivity().onItemDeactivated()
        }
        return active
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        // A null similarItems list binds an empty adapter; a new adapter and layout manager are
        // made on every bind.
        val similarItems = item.similarItems ?: emptyList()
        adapter = SimilarItemsAdapter(context, section, similarItems)
        recyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
        val space = resources.getDimensionPixelSize(R.dimen.L)
        // The decoration is added only on the first bind, so spacing stays the same if the view is
        // bound again.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(SpaceItemDecoration(space))
        recyclerView.setAdapter(adapter)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): SimilarItemsView {
        return this
    }

    override fun isSticky(): Boolean {
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Returning false leaves the event to the children; any other action, or a point left
            // of or above the stored corner, goes to the default handling.
            if (ev.x >= recyclerLeft
                    && ev.y >= recyclerTop) {
                return false
            }
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            if (ev.x >= recyclerLeft
                    && ev.y >= recyclerTop) {
                return false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // The view takes both spec sizes whatever their mode.
        setMeasuredDimension(widthSize, heightSize)
        measureChildSimple(recyclerView, widthMeasureSpec, heightMeasureSpec)
        // For example, with a height of 800 and a recycler outer height of 200, the child is
        // measured at exactly 600.
        val remainingHeight = heightSize - MarginViewGroup.getOuterHeight(recyclerView)
        measureChildSimple(childView?.getView(),
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftSide = paddingLeft
        val rightSide = right - left - paddingRight
        var contentTop = paddingTop
        // Each layout call returns the next top, so the recycler starts where the child ends.
        contentTop = MarginViewGroup.layoutTopAligned(childView?.getView(), contentTop, leftSide, rightSide, Gravity.CENTER)
        contentTop = MarginViewGroup.layoutTopAligned(recyclerView, contentTop, leftSide, rightSide, Gravity.CENTER)
        recyclerTop = bottom - recyclerView.measuredHeight
        recyclerLeft = left
    }

    fun setChildView(childViewHolder: SectionItemView) {
        childView = childViewHolder
        addView(childViewHolder.getView())
    }

    class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Both sides get space, so neighbouring items sit 2 × space apart and the first and
            // last items keep space at the edges.
            outRect.right = space
            outRect.left = space
        }
    }
}
