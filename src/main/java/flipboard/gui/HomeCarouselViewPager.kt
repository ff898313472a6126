/*
 * A ViewPager for the home carousel that can change pages programmatically with a chosen duration
 * and an ease-out curve, then call back once scrolling settles. scrollToPage stores the duration
 * and callback and blocks touch; CarouselScroller reads that duration whenever the pager starts a
 * scroll, and the page-change listener clears it, restores touch and runs the callback when the
 * state returns to idle. setActive forwards the active state to the adapter's current page, and
 * setScrollEnabled gates swiping separately from the touch block.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.board.CarouselPagerAdapter
import page.ActiveStateListener
import views.ViewUtils

class HomeCarouselViewPager : androidx.viewpager.widget.ViewPager, ActiveStateListener {
    /**
     * -1 means no override, so CarouselScroller keeps the duration the pager asks for.
     */
    private var pendingScrollDuration = -1
    var active = false
    private var touchEnabled = true
    private var scrollEnabled = true
    /**
     * Ease-out curve f(t) = (t - 1)^5 + 1: f(0) = 0, f(1) = 1 and f(0.5) = 0.96875, so most of the
     * movement happens early.
     */
    private val scrollInterpolator = Interpolator { t ->
        var t = t
        t -= 1.0f
        t * t * t * t * t + 1.0f
    }
    private var pendingCallback: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Replace the pager's scroller so that scroll durations can be overridden
        try {
            // Writes the custom scroller into the pager's declared field "k"; if that field is
            // missing or cannot be set, the exception is swallowed and the default scroller and
            // durations stay in use.
            val scroller = androidx.viewpager.widget.ViewPager::class.java.getDeclaredField("k")
            scroller.isAccessible = true
            scroller[this] = CarouselScroller(context, scrollInterpolator)
        } catch (ignore: NoSuchFieldException) {
        } catch (ignore: IllegalArgumentException) {
        } catch (ignore: IllegalAccessException) {
        }

        addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                // 0 is the idle state; the callback is cleared before it runs, so a scrollToPage
                // call made from inside it can register a new one.
                if (state == 0) {
                    pendingScrollDuration = -1
                    touchEnabled = true
                    pendingCallback?.let {
                        pendingCallback = null
                        it()
                    }
                }
            }
        })
    }

    /**
     * Scrolls to the given page, optionally after a delay.
     * @param duration Duration for this scroll
     * @param callback If provided, called when scroll state is idle
     */
    fun scrollToPage(page: Int, duration: Int, delay: Long = 0, callback: (() -> Unit)? = null) {
        // Already on the target page: the callback runs at once and no state changes.
        if (currentItem == page) {
            callback?.invoke()
            return
        }

        pendingScrollDuration = duration
        touchEnabled = false
        // A callback still pending from an earlier scroll runs now before being replaced, so it is
        // never dropped.
        pendingCallback?.let {
            pendingCallback = null
            it()
        }
        pendingCallback = callback
        if (delay > 0) {
            // During the delay, touch is already blocked and the duration override is already set.
            postDelayed({ currentItem = page }, delay)
        } else {
            currentItem = page
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return touchEnabled && super.dispatchTouchEvent(ev)
    }

    override fun setActive(active: Boolean): Boolean {
        this.active = active
        (adapter as? CarouselPagerAdapter)?.let { adapter ->
            val page = adapter.currentPage
            // The last page index holds the board creation page, whose content view receives the
            // state; other pages are board pages. The new value is returned.
            if (page == adapter.lastPageIndex) {
                ViewUtils.setActive(adapter.boardCreationPage?.contentView, active)
            } else {
                adapter.getBoardPage(page)?.setActive(active, true)
            }
        }
        return active
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // Used when the pager gives no duration; the override applies only while a
            // programmatic scroll is pending.
            if (pendingScrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, pendingScrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (pendingScrollDuration != -1) pendingScrollDuration else duration)
        }
    }
}
