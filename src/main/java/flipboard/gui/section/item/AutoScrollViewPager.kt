/*
 * Runs a ViewPager that loops through card sections and advances on its own. setCardSections pads
 * the list with a copy of the last entry in front and a copy of the first at the end. When a
 * scroll settles, the page-change listener jumps without animation from a copy to its real page
 * and saves that position in loopPosition. A posted task steps the position forward every 5000 ms,
 * and attach, detach and touches start or cancel it.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.CardPagerAdapter
import flipboard.model.ConfigSection
import app.feed.Logger

class AutoScrollViewPager(context: Context) : ViewPager(context) {
    /**
     * Padded count from the adapter, two more than the sections given; it stays zero until
     * setCardSections, so startAutoScroll posts nothing before then.
     */
    private var realPageCount = 0
    private var loopPosition = 1
    private val autoScrollTask: Runnable = object : Runnable {
        override fun run() {
            // Each run advances one page and reposts itself, so stepping continues until
            // removeCallbacks; the idle listener wraps loopPosition when a copy is reached.
            loopPosition++
            setCurrentItem(loopPosition, true)
            this@AutoScrollViewPager.postDelayed(this, 5000)
        }
    }

    fun startAutoScroll(delay: Long) {
        // Removing any pending run first keeps repeated starts from queuing a second task.
        stopAutoScroll()
        if (realPageCount > 0) {
            setCurrentItem(loopPosition)
            postDelayed(autoScrollTask, delay)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollTask)
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000)
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility") override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> stopAutoScroll()
            MotionEvent.ACTION_MOVE -> stopAutoScroll()
            // Auto-scroll resumes only after a finger lifts or the gesture is cancelled, with a
            // longer first delay than on attach.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startAutoScroll(5000)
        }
        return super.onTouchEvent(ev)
    }

    /**
     * The list must be non-empty, since the first and last entries are read directly. For A, B, C
     * the adapter gets C, A, B, C, A and realPageCount becomes 5.
     */
    fun setCardSections(cardSections: List<ConfigSection>) {
        // Wrap the list with the last and first entries so the pager can loop
        val loopingSections = ArrayList<ConfigSection>()
        loopingSections.add(cardSections[cardSections.size - 1])
        loopingSections.addAll(cardSections)
        loopingSections.add(cardSections[0])

        val pagerAdapter = CardPagerAdapter(context, loopingSections)
        adapter = pagerAdapter
        realPageCount = pagerAdapter.count
    }

    /**
     * startScroll multiplies each requested duration by durationFactor and truncates to Int, so
     * with 3.0 a 250 ms scroll takes 750 ms.
     */
    private class SlowScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        private var durationFactor = 1.0
        fun setDurationFactor(factor: Double) {
            durationFactor = factor
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * durationFactor).toInt())
        }
    }

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_IDLE) {
                    // Index of the last real page: with 5 padded pages it is 3, so settling on 0
                    // (the copy of C) jumps to 3 and settling on 4 (the copy of A) jumps to 1.
                    val realPageEndPosition = realPageCount - 2
                    loopPosition = if (currentItem == 0) {
                        setCurrentItem(realPageEndPosition, false)
                        realPageEndPosition
                    } else if (currentItem > realPageEndPosition) {
                        setCurrentItem(1, false)
                        1
                    } else {
                        currentItem
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
        try {
            // Set slower pager scroller speed.
            val mField = ViewPager::class.java.getDeclaredField("k")
            mField.isAccessible = true
            val sInterpolatorField = ViewPager::class.java.getDeclaredField("z0")
            sInterpolatorField.isAccessible = true
            val interpolator = sInterpolatorField[null] as Interpolator
            val scroller = SlowScroller(context, interpolator)
            scroller.setDurationFactor(3.0)
            mField[this] = scroller
        } catch (e: NoSuchFieldException) {
            Logger.main.debugThrowable(e)
        } catch (e: IllegalAccessException) {
            Logger.main.debugThrowable(e)
        }
    }

    companion object
}
