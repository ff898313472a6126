/*
 * A TabLayout subclass that connects itself to a ViewPager and picks the starting page in a single
 * call.
 */
package flipboard.gui.tabs

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * A tab strip for a [ViewPager]: one tab per page, titled by the adapter's page titles.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TabLayout(context, attrs) {

    /** Binds the tabs to [pager] (whose adapter is [adapter]) and selects the tab at [selectedIndex]. */
    fun setUpWithViewPager(selectedIndex: Int, pager: ViewPager, adapter: PagerAdapter) {
        // The adapter is replaced only when it differs, so a pager already holding it keeps its
        // state.
        if (pager.adapter !== adapter) pager.adapter = adapter
        setupWithViewPager(pager)
        // An out-of-range index, such as -1 or one equal to the tab count, leaves the pager on its
        // current page.
        if (selectedIndex in 0 until tabCount) {
            pager.currentItem = selectedIndex
        }
    }
}
