/*
 * A ViewPager whose drag paging can be switched off. While disableSwipe is true, it neither
 * intercepts nor handles touch events, so gestures reach its pages instead.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class GroupMemberViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    var disableSwipe = false

    /**
     * Returning false keeps the pager from taking over a drag that starts on a child.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (disableSwipe) false else super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (disableSwipe) false else super.onTouchEvent(ev)
    }

}
