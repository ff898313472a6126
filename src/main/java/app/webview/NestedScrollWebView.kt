/*
 * Makes a WebView act as a vertical nested scrolling child, so a parent can take part of each drag
 * before and after the page scrolls. Every NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper. onTouchEvent starts a nested scroll on down, splits each move into
 * pre-scroll, page and post-scroll parts, and stops on up, cancel or any pointer change.
 * lastMotionY and nestedOffsetY carry state between the events of one gesture, which is why down
 * resets them.
 */
package app.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import kotlin.math.max

open class NestedScrollWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyle), NestedScrollingChild {

    /**
     * Created on first use through nestedScrollingChildHelper; every nested-scroll call shares
     * this one helper.
     */
    private val nestedHelper: NestedScrollingChildHelper by lazy { NestedScrollingChildHelper(this) }
    /**
     * Reused buffers that the helper fills with x at index 0 and y at index 1: how far this view
     * moved in the window, and how much the parent consumed.
     */
    private val offsetInWindow = IntArray(2)
    private val consumedBuffer = IntArray(2)
    /**
     * Sum of the window shifts during the gesture, added to later events so the WebView sees
     * coordinates in a steady frame.
     */
    private var nestedOffsetY = 0
    private var lastMotionY = 0

    init {
        isNestedScrollingEnabled = true
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return nestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return nestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean {
        return nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ): Boolean {
        return nestedScrollingChildHelper.dispatchNestedScroll(
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            offsetInWindow
        )
    }

    override fun hasNestedScrollingParent(): Boolean {
        return nestedScrollingChildHelper.hasNestedScrollingParent()
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return nestedScrollingChildHelper.isNestedScrollingEnabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val y = event.y.toInt()
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastMotionY = y
                nestedOffsetY = 0
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                super.onTouchEvent(event)
            }

            MotionEvent.ACTION_MOVE -> {
                // A copy, so the shifted coordinates reach the WebView without changing the
                // caller's event; it is recycled after use.
                val event2 = MotionEvent.obtain(event)
                event2.offsetLocation(0F, nestedOffsetY.toFloat())

                // Positive when the finger moves up: last 500 and now 460 give 40.
                var deltaY = lastMotionY - y

                if (dispatchNestedPreScroll(0, deltaY, consumedBuffer, offsetInWindow)) {
                    // Keep only what the parent left: if it took 15 of 40, 25 remain for the page.
                    deltaY -= consumedBuffer[1]
                    event2.offsetLocation(0F, offsetInWindow[1].toFloat())
                    nestedOffsetY += offsetInWindow[1]
                }

                lastMotionY = y - offsetInWindow[1]
                val oldY = scrollY

                // Only the top edge is clamped: with scrollY 10 and deltaY -30 the page takes -10
                // and -20 goes to the parent as unconsumed. The page itself scrolls in
                // super.onTouchEvent; these numbers only split the delta for the parent.
                val newScrollY = max(0, oldY + deltaY)
                val dyConsumed = newScrollY - oldY
                val dyUnconsumed = deltaY - dyConsumed

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                    lastMotionY -= offsetInWindow[1]
                    event2.offsetLocation(0F, offsetInWindow[1].toFloat())
                    nestedOffsetY += offsetInWindow[1]
                }

                val result = super.onTouchEvent(event2)
                event2.recycle()

                result
            }

            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                stopNestedScroll()
                // Unlike the move branch, this shifts the original event in place by the
                // accumulated offset.
                event.offsetLocation(0F, nestedOffsetY.toFloat())
                super.onTouchEvent(event)
            }

            else -> false
        }
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        nestedScrollingChildHelper.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return nestedScrollingChildHelper.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        nestedScrollingChildHelper.stopNestedScroll()
    }

    /**
     * Private alias whose first access triggers the lazy creation.
     */
    private val nestedScrollingChildHelper get() = nestedHelper
}
