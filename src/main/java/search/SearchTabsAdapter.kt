/*
 * Pages search results into a fixed set of tabs for a PagerAdapter: an optional story tab, then
 * topic, magazine, profile and social, with position 0 left as the generic more tab. Each page is
 * a RecyclerView with a SearchResultsAdapter. The page is taken from a pool when one is available,
 * otherwise built new, and is then loaded from pageItems for its position. viewsByTab tracks the
 * adapters of live pages so callers can reach them through getAdapterAt, and destroyItem returns
 * pages to the pool.
 */
package search

import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.R
import flipboard.activities.BaseActivity
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardSettings
import app.util.ObjectPool as RecyclePool

class SearchTabsAdapter(
    private val activity: BaseActivity,
    private val seeMoreSearch: (query: String, sectionId: String, sectionTitleTextRes: Int) -> Unit,
    private val seeMoreNavigate: (query: String) -> Unit,
    private val seeMoreSocial: (query: String, filterIndex: Int) -> Unit,
    private val onItemClickedInTab: (tabIndex: Int, searchResultItem: SearchResultItem) -> Unit,
    private val onSocialMoreItemClicked: (network: String) -> Unit,
    private val reachEndOfList: () -> Unit
) : PagerAdapter() {
    companion object {
        private val storySearchEnabled = FlipboardSettings.config.enableStorySearch
        /**
         * Tab positions are fixed when the companion loads. With story search enabled, story is 1,
         * topic 2, magazine 3, profile 4 and social 5, giving six tabs. With it disabled, story is
         * -1, which no position matches, and topic through social run from 1 to 4, giving five
         * tabs.
         */
        private val storyPosition = if (storySearchEnabled) 1 else -1
        private val topicPosition = (if (storySearchEnabled) 1 else 0) + 1
        private val magazinePosition = topicPosition + 1
        private val profilePosition = magazinePosition + 1
        private val socialPosition = profilePosition + 1
        private val tabCount = socialPosition + 1
    }

    /**
     * Holds one result list per tab, indexed by position. Callers fill it through getPageItems,
     * and a page picks up its list only when it is instantiated.
     */
    private val pageItems = MutableList(tabCount) { emptyList<SearchListItem>() }

    private var recycledViews = RecyclePool<Class<*>>(1, 3)

    private val viewsByTab = HashMap<Int, SearchResultsAdapter>()

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        viewsByTab.remove(position)
        // The view is the object instantiateItem returned, so it goes back to the pool under the
        // same RecyclerView key it is obtained with.
        recycledViews.recycle(RecyclerView::class.java, obj)
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return tabCount
    }

    override fun getPageTitle(position: Int): CharSequence {
        @StringRes val tabTitleRes = when (position) {
            storyPosition -> R.string.search_tab_story
            topicPosition -> R.string.search_tab_topic
            magazinePosition -> R.string.search_tab_magazine
            profilePosition -> R.string.search_tab_profile
            socialPosition -> R.string.search_tab_social
            else -> R.string.search_tab_more
        }
        return activity.resources.getString(tabTitleRes).uppercase()
    }

    fun getTabName(position: Int): String? {
        return when (position) {
            storyPosition -> "story"
            topicPosition -> "topic"
            magazinePosition -> "magazine"
            profilePosition -> "profile"
            socialPosition -> "social"
            else -> null
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = recycledViews.obtain(RecyclerView::class.java, RecyclerView::class.java) ?: run {
            RecyclerView(activity).apply {
                layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                adapter = SearchResultsAdapter(
                    seeMoreSearch,
                    seeMoreNavigate,
                    seeMoreSocial,
                    onItemClickedInTab,
                    onSocialMoreItemClicked,
                    reachEndOfList
                )
            }
        }

        // A pooled view keeps the adapter it was built with, so its items are replaced and it is
        // scrolled to the top rather than showing the previous tab's rows.
        val adapter = view.adapter as SearchResultsAdapter
        adapter.replaceItems(pageItems[position])

        view.scrollToPosition(0)
        viewsByTab[position] = adapter
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself, so identity is the match.
        return view === obj
    }

    /**
     * story yields -1 when story search is disabled, the same as an unknown category.
     */
    fun getPositionForTab(category: String): Int {
        return when (category) {
            "magazine" -> magazinePosition
            "topic" -> topicPosition
            "profile" -> profilePosition
            "social" -> socialPosition
            "story" -> storyPosition
            else -> -1
        }
    }

    /**
     * Returns null for tabs whose page is not currently instantiated.
     */
    fun getAdapterAt(tabPosition: Int): SearchResultsAdapter? {
        return viewsByTab[tabPosition]
    }

    fun getPageItems(): MutableList<List<SearchListItem>> {
        return pageItems
    }
}
