/*
 * Draws the carousel's page tabs inside a horizontal scroll view and keeps them in step with a
 * ViewPager. setElements builds one child of titleContainer per page, in page order. Every other
 * method reads child i as page i: updateSelection dims the tabs the provider does not mark as
 * selected, scrollTitles centres a point between two tabs, and onCarouselScrolled slides the tabs
 * during the last step to the board-creator page. setPager registers
 * SlidingTitleLayoutPageListener with this strip, plus a listener that re-dims the tabs on each
 * page selection; tab taps switch pages only once a pager is set.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.model.Image
import kj.ImageLoader
import app.R

/**
 * The strip of page titles above the home carousel: one tab per page (the section's masthead logo,
 * else its avatar; a search icon for the board-creator page). It scrolls with the pager, marks the
 * selected page and switches pages on a tap.
 */
class SlidingTitleLayout(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    /** Titles of a strip by section index. */
    interface TitleAdapter {
        fun getCount(): Int
        fun getPrimaryImage(section: Int): Image?
        fun getSecondaryImage(section: Int): Image?
        fun getTitle(section: Int): String
        fun isSelectable(section: Int): Boolean
        fun isHighlighted(section: Int): Boolean
    }

    /** What the strip shows for each page of the carousel. */
    interface ElementProvider {
        fun getElementTitle(position: Int): CharSequence
        fun getPageLogo(position: Int): Image?
        fun getPageAvatar(position: Int): Image?
        fun isCreateBoardPageAt(page: Int): Boolean
        fun getPageCount(): Int
        fun isPageSelected(page: Int): Boolean
    }

    /**
     * The scroll view's only child; its wrap_content width lets it grow past the screen, which is
     * what gives the strip room to scroll.
     */
    val titleContainer: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private var pager: ViewPager? = null
    private var elements: ElementProvider? = null
    /**
     * 32dp and 8dp converted to pixels and truncated: at density 2.625 the tab height is 84px and
     * the side padding is 21px.
     */
    private val tabHeight = (32 * resources.displayMetrics.density).toInt()
    private val tabPadding = (8 * resources.displayMetrics.density).toInt()

    init {
        isHorizontalScrollBarEnabled = false
        addView(titleContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    fun setPager(viewPager: ViewPager) {
        pager = viewPager
        // Both listeners stay on the pager; the second one re-applies the tab alphas whenever a
        // page is selected.
        viewPager.addOnPageChangeListener(SlidingTitleLayoutPageListener(this))
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = updateSelection()
        })
    }

    /** Rebuilds the tabs from the provider. */
    fun setElements(provider: ElementProvider) {
        elements = provider
        titleContainer.removeAllViews()
        for (i in 0 until provider.getPageCount()) {
            // The board-creator page never takes an image, even if the provider has one. Other
            // pages prefer the logo and fall back to the avatar, and null means the page has
            // neither.
            val image = if (provider.isCreateBoardPageAt(i)) null else provider.getPageLogo(i) ?: provider.getPageAvatar(i)
            // The creator page always gets an ImageView, and since its image is null the branch
            // below gives it the search icon. A page with neither a logo nor an avatar falls
            // through to a text tab.
            val tab: View = if (provider.isCreateBoardPageAt(i) || image != null) {
                ImageView(context).apply {
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    if (image == null) setImageResource(R.drawable.ic_search)
                    else ImageLoader.newRequestBuilder(context).fromImage(image).into(this)
                }
            } else {
                // A page without a masthead shows its title.
                TextView(context).apply {
                    gravity = Gravity.CENTER
                    maxLines = 1
                    text = provider.getElementTitle(i)
                }
            }
            // Both kinds of tab announce the page title, so an image tab still has a spoken label.
            tab.contentDescription = provider.getElementTitle(i)
            tab.setPadding(tabPadding, 0, tabPadding, 0)
            // i is captured separately for each tab. Until setPager is called, pager is null and a
            // tap does nothing.
            tab.setOnClickListener { pager?.currentItem = i }
            titleContainer.addView(tab, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tabHeight))
        }
        // Removing the old views loses their alphas and the scroll position, so both are
        // re-applied here: alpha from the provider, and position at the pager's current page with
        // no offset.
        updateSelection()
        pager?.let { scrollTitles(it.currentItem, 0f) }
    }

    private fun updateSelection() {
        val provider = elements ?: return
        for (i in 0 until titleContainer.childCount) {
            // Selection comes from the provider, not from pager.currentItem, so the provider must
            // already report the new page when onPageSelected fires. Unselected tabs show at half
            // opacity.
            titleContainer.getChildAt(i).alpha = if (provider.isPageSelected(i)) 1f else 0.5f
        }
    }

    /** Scrolls so that the point [offset] of the way from tab [position] to the next is centred. */
    fun scrollTitles(position: Int, offset: Float) {
        // A position with no tab (before setElements, or past the last page) leaves the scroll
        // unchanged.
        val tab = titleContainer.getChildAt(position) ?: return
        val next = titleContainer.getChildAt(position + 1)
        val center = tab.left + tab.width / 2f
        // The last tab has no next one, so the target stays at its centre whatever the offset is.
        val nextCenter = if (next != null) next.left + next.width / 2f else center
        // Worked example: a tab at left 100 with width 80 has centre 140; the next tab at left 180
        // with width 120 has centre 240; offset 0.25 gives a target of 165. A strip 360px wide
        // then scrolls to 165 − 180 = −15, which HorizontalScrollView clamps to 0.
        val target = center + (nextCenter - center) * offset
        scrollTo((target - width / 2f).toInt(), 0)
    }

    /**
     * Across the last step to the board-creator page the strip slides out ([slideStart] 0..1) and
     * the creator's search icon takes the creator's text [scale], moved by [iconOffset].
     */
    fun onCarouselScrolled(slideStart: Float, scale: Float, iconOffset: Float) {
        val count = titleContainer.childCount
        for (i in 0 until count) {
            val tab = titleContainer.getChildAt(i)
            // The creator tab keeps its place apart from the scale and its own offset. Every other
            // tab moves left by the strip's width times slideStart: at slideStart 0.5 on a 360px
            // strip they shift by −180px, and at 1 they are fully past the left edge.
            if (elements?.isCreateBoardPageAt(i) == true) {
                tab.scaleX = scale
                tab.scaleY = scale
                tab.translationX = iconOffset * slideStart
            } else {
                tab.translationX = -width * slideStart
            }
        }
    }

    /**
     * Falls back to the strip itself when the current page has no tab, so the result is never
     * null; with no pager, page 0 is used.
     */
    fun getCurrentSelected(): View = tabViewAt(pager?.currentItem ?: 0) ?: this

    fun tabViewAt(index: Int): View? = titleContainer.getChildAt(index)
}
