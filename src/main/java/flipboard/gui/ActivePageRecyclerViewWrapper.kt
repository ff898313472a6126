/*
 * Wraps a RecyclerView inside a SwipeRefreshLayout and tracks which item views are on screen,
 * marking each one active or inactive through ViewUtils.setActive. After init() registers adapter,
 * layout, scroll and detach listeners, those events run updateVisibleViews, which measures how
 * much of each laid-out item is visible and keeps visibleViewHolders in step with the active
 * marks. The page-level flag set by setActive gates all activation: while it is false, views are
 * only ever deactivated. Header-aware holders report a value through onHeaderViewVisibilityChange
 * whenever it differs from the last one reported. Touch events and the expanded state are routed
 * through the FloaterManager.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import page.ActiveStateListener
import app.R
import app.feed.ShareHelper
import views.ViewUtils

class ActivePageRecyclerViewWrapper : FrameLayout, ActiveStateListener {

    /**
     * Implemented by view holders that drive onHeaderViewVisibilityChange; only holders of this
     * type whose isHeaderVisible() returns true are reported, and the default returns true.
     */
    interface HeaderVisibilityAware {

        fun isHeaderVisible(): Boolean = true
    }

    val swipeRefreshLayout: SwipeRefreshLayout
    val recyclerView: RecyclerView

    /**
     * Resolved on first use; the manager set before init() must be a LinearLayoutManager, since
     * any other type fails this cast.
     */
    private val layoutManager: LinearLayoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }

    /**
     * Holders currently marked active. Membership is checked before each setActive call, so a view
     * is activated or deactivated once per transition, not on every re-measure. Only touched on
     * the UI thread.
     */
    private val visibleViewHolders: MutableSet<RecyclerView.ViewHolder> = LinkedHashSet()

    val floatingViewCoordinator: FloaterManager

    /**
     * Page-level flag from setActive; updateVisibleViews(true) does nothing while it is false.
     */
    private var active: Boolean = false

    /**
     * Last value sent to onHeaderViewVisibilityChange, starting at 0, so an equal value is not
     * sent twice in a row.
     */
    private var currentPosition: Int = 0
    var onHeaderViewVisibilityChange: ((position: Int) -> Unit)? = null
    /**
     * Filled from the headerHeight XML attribute and stays 0 when the attribute is absent.
     */
    private var headerHeight: Float = 0.toFloat()

    /**
     * Builds FrameLayout > SwipeRefreshLayout > RecyclerView; FloaterManager is created last
     * because it needs the RecyclerView. No attributes are read here, so headerHeight stays 0 and
     * the coordinator's translation is not set.
     */
    constructor(context: Context) : super(context) {
        swipeRefreshLayout = SwipeRefreshLayout(context)
        addView(swipeRefreshLayout)

        recyclerView = RecyclerView(context)
        recyclerView.id = R.id.active_page_recycler_view
        swipeRefreshLayout.addView(recyclerView)

        floatingViewCoordinator = FloaterManager(this, recyclerView)
    }

    /**
     * Same hierarchy as the other constructor; attributes are read last because readAttributes
     * writes to floatingViewCoordinator.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        swipeRefreshLayout = SwipeRefreshLayout(context)
        addView(swipeRefreshLayout)

        recyclerView = RecyclerView(context)
        recyclerView.id = R.id.active_page_recycler_view
        swipeRefreshLayout.addView(recyclerView)

        floatingViewCoordinator = FloaterManager(this, recyclerView)

        readAttributes(attrs)
    }

    /**
     * The value is either 0 or a visible percentage from updateVisibleViews. Example: a header
     * holder at 75% after an earlier 0 fires the callback with 75, and a second 75 is ignored.
     */
    private fun reportHolderPosition(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderVisibilityAware && holder.isHeaderVisible() && currentPosition != position) {
            currentPosition = position
            onHeaderViewVisibilityChange?.invoke(position)
        }
    }

    /**
     * Both ends are -1 (RecyclerView.NO_POSITION) when no item is visible, which
     * updateVisibleViews checks before looping.
     */
    private fun getVisibleViewsRange(): Pair<Int, Int> {
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        return Pair(firstVisiblePosition, lastVisiblePosition)
    }

    /**
     * Runs after every layout pass, so views deactivated by adapter changes can be activated again
     * once the new layout is in place.
     */
    private fun onGlobalLayoutUpdate(wrapper: ActivePageRecyclerViewWrapper) {
        wrapper.updateVisibleViews(true)
    }

    private fun notifyViewInvisible(holder: RecyclerView.ViewHolder) {
        ShareHelper.assertUiThread("ActivePageRecyclerViewWrapper:notifyViewInvisible")
        if (visibleViewHolders.contains(holder)) {
            ViewUtils.setActive(holder.itemView, false)
            visibleViewHolders.remove(holder)
        }
    }

    /**
     * With active false, every view in the visible range is deactivated and reports 0. With active
     * true, views are measured only if the page itself is active. Positions that have no laid-out
     * view are skipped.
     */
    private fun updateVisibleViews(active: Boolean) {
        val (start, end) = getVisibleViewsRange()
        if (start == -1 || end == -1) {
            return
        }
        for (i in start..end) {
            val view = layoutManager.findViewByPosition(i) ?: continue
            val holder = recyclerView.getChildViewHolder(view)

            if (!active) {
                notifyViewInvisible(holder)
                reportHolderPosition(holder, 0)
            } else if (this.active) {
                // getLocalVisibleRect gives the on-screen part in the view's own coordinates: a
                // top above 0 means the top edge is clipped, and a bottom below the height means
                // the bottom edge is clipped.
                val visibleRect = Rect()
                view.getLocalVisibleRect(visibleRect)

                val topPartVisible = visibleRect.top > 0 && visibleRect.top < view.height
                val bottomBound = view.height - 1
                val bottomPartVisible = visibleRect.bottom in 1..bottomBound
                val fullVisible = visibleRect.top == 0 && visibleRect.bottom == view.height

                // Percentage of the item's height currently on screen.
                val visibleTotalPercent = when {
                    // Integer division truncates. Example: a height of 200 with a visible rect
                    // from top 50 to bottom 200 sets topPartVisible and gives 100 * 150 / 200 =
                    // 75; top 0 to bottom 120 gives 60.
                    topPartVisible || bottomPartVisible -> 100 * visibleRect.height() / view.height
                    fullVisible -> 100
                    else -> 0
                }

                // A view must show at least 1% of its height to count: a 1-pixel strip of a
                // 200-pixel view yields 100 * 1 / 200 = 0 and is deactivated.
                val visible = visibleTotalPercent > 0

                if (visible) {
                    notifyViewVisible(holder)
                    reportHolderPosition(holder, visibleTotalPercent)
                } else {
                    notifyViewInvisible(holder)
                    reportHolderPosition(holder, 0)
                }
            }
        }
    }

    private fun notifyViewVisible(holder: RecyclerView.ViewHolder) {
        ShareHelper.assertUiThread("ActivePageRecyclerViewWrapper:notifyViewVisible")
        if (!visibleViewHolders.contains(holder)) {
            ViewUtils.setActive(holder.itemView, true)
            visibleViewHolders.add(holder)
        }
    }

    /**
     * The TypedArray must be recycled after reading. The dimension also becomes the
     * FloaterManager's translation.
     */
    private fun readAttributes(set: AttributeSet) {
        val array = context.obtainStyledAttributes(set, R.styleable.ActivePageRecyclerViewWrapper, 0, 0)
        headerHeight = array.getDimension(R.styleable.ActivePageRecyclerViewWrapper_headerHeight, headerHeight)
        floatingViewCoordinator.translation = headerHeight

        array.recycle()
    }

    /**
     * Every touch event goes to floatingViewCoordinator and its result is returned;
     * super.dispatchTouchEvent is not called here.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        floatingViewCoordinator.onTouchEvent(ev)

    /**
     * The flag is stored before updateVisibleViews so that the true case passes its this.active
     * check. Passing false marks all visible views inactive. Returns the value passed in.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        updateVisibleViews(active)
        floatingViewCoordinator.expanded = active
        return active
    }

    /**
     * Call after the adapter and layout manager are set, or it throws IllegalStateException. Each
     * call registers another full set of listeners.
     */
    fun init() {
        if (recyclerView.layoutManager == null || recyclerView.adapter == null) {
            throw IllegalStateException("Calling init() before setting RecyclerView's Layout Manager and Adapter")
        }

        recyclerView.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {

            // A full data change deactivates every visible view; the following layout pass
            // re-measures and reactivates those still shown.
            override fun onChanged() {
                updateVisibleViews(false)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                // Only changes starting before the last visible position can touch views on
                // screen, so changes at or after it are ignored.
                if (positionStart < getVisibleViewsRange().second) {
                    updateVisibleViews(false)
                }
            }

            override fun onItemRangeInserted(fromPosition: Int, toPosition: Int) {
                if (fromPosition < getVisibleViewsRange().second) {
                    updateVisibleViews(false)
                }
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                if (positionStart < getVisibleViewsRange().second) {
                    updateVisibleViews(false)
                }
            }
        })

        recyclerView.viewTreeObserver.addOnGlobalLayoutListener {
            onGlobalLayoutUpdate(this@ActivePageRecyclerViewWrapper)
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(p: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(p, dx, dy)
                // Only vertical movement re-measures; a purely horizontal scroll leaves the states
                // unchanged.
                if (dy != 0) {
                    updateVisibleViews(true)
                }
            }
        })

        recyclerView.addOnChildAttachStateChangeListener(
            object : RecyclerView.OnChildAttachStateChangeListener {
                // A detached view can no longer be seen, so its holder is deactivated and reports
                // 0.
                override fun onChildViewDetachedFromWindow(view: View) {
                    val holder = recyclerView.getChildViewHolder(view)
                    notifyViewInvisible(holder)
                    reportHolderPosition(holder, 0)
                }

                override fun onChildViewAttachedToWindow(view: View) {
                }
            }
        )
    }

}
