/*
 * Moves a SlidingTitleLayout's titles in step with a ViewPager: scroll offsets drag the titles
 * while swiping, and a selection jumps them directly only when the pager is idle.
 */
package flipboard.gui.board

import androidx.viewpager.widget.ViewPager

class SlidingTitleLayoutPageListener internal constructor(private val titleLayout: SlidingTitleLayout) : ViewPager.OnPageChangeListener {
    /**
     * Starts at 0, ViewPager's idle state, so a selection made before any scroll jumps the titles
     * directly.
     */
    private var scrollState: Int = 0

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // With no titles there is nothing to move, so scrolls are ignored until the title
        // container has children.
        if (titleLayout.titleContainer.childCount == 0) {
            return
        }

        if (position < 0 || position >= titleLayout.titleContainer.childCount) {
            // Ignore positions without a matching title
            return
        }

        titleLayout.scrollTitles(position, positionOffset)
    }

    override fun onPageSelected(position: Int) {
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            // Only jump to the selected page while no scroll is in progress
            titleLayout.scrollTitles(position, 0f)
        }
    }

    /**
     * Remembered so onPageSelected can tell a settled selection from one made during a drag or
     * settle animation.
     */
    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
    }
}
