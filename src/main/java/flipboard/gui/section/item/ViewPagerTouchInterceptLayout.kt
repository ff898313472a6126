/*
 * Lets a scrollable first child keep drags that its enclosing ViewPager2 would otherwise take.
 * Each intercept check runs updateParentIntercept before the normal handling. That method finds
 * the nearest ViewPager2 ancestor and does nothing when the child cannot scroll either way along
 * the pager's axis. Otherwise it claims the gesture on down. On move, once the drag passes touch
 * slop, it compares weighted distances to decide whether the pager may intercept.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.sign

class ViewPagerTouchInterceptLayout(context: Context) : FrameLayout(context) {

    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    private var downX: Float = 0f
    private var downY: Float = 0f

    /**
     * Walks up the parent chain; it returns null if no ViewPager2 is found.
     */
    private fun getParentViewPager(): ViewPager2? {
        var v: View? = parent as? View
        while (v != null && v !is ViewPager2) {
            val parent = v.parent
            v = if (parent is View) parent else null
        }
        return v as? ViewPager2
    }

    private fun getChild(): View? = if (childCount > 0) {
        getChildAt(0)
    } else {
        null
    }

    private fun canScrollInOrientation(orientation: Int, delta: Float): Boolean {
        // The sign is flipped because dragging the finger right (positive delta) reveals content
        // to the left, i.e. direction -1.
        val direction = -sign(delta).toInt()
        return when (orientation) {
            // 0 and 1 match the ViewPager2 horizontal and vertical orientation values.
            0 -> getChild()?.canScrollHorizontally(direction) ?: false
            1 -> getChild()?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    private fun updateParentIntercept(event: MotionEvent) {
        val pager = getParentViewPager() ?: return
        val orientation = pager.orientation
        if (!canScrollInOrientation(orientation, -1f) && !canScrollInOrientation(orientation, 1f)) {
            return
        }
        if (event.action == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
            // Disallowing on down ensures the child gets the move events that follow.
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val currentX = event.x
            val currentY = event.y
            val dx = currentX - downX
            val dy = currentY - downY
            val viewPagerOrientation = orientation
            val forPagerScrollOrientation = viewPagerOrientation == ViewPager2.ORIENTATION_HORIZONTAL
            // The distance along the pager's axis is halved. For example, in a horizontal pager dx
            // 40 and dy 30 give 20 against 30, so that drag counts as cross-axis.
            val pagerScroll = abs(dx) * if (forPagerScrollOrientation) .5f else 1f
            val viewScroll = abs(dy) * if (forPagerScrollOrientation) 1f else .5f
            if ((pagerScroll > touchSlop || viewScroll > touchSlop)) {
                // Cross-axis drags go to the pager. Along-axis drags stay with the child only
                // while it can still scroll that way.
                if (forPagerScrollOrientation == (viewScroll > pagerScroll)) {
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    val delta = if (forPagerScrollOrientation) dx else dy
                    if (canScrollInOrientation(viewPagerOrientation, delta)) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        updateParentIntercept(e)
        return super.onInterceptTouchEvent(e)
    }

}
