/*
 * Builds the search popover: a vertical layout with the search panel on top and the content
 * guide's groups below as tabs over a pager. On creation it links the tabs to the pager, listens
 * for guide updates, starts a guide fetch, and selects the requested group. A group asked for
 * while the adapter is still empty is remembered and selected once the guide's sections arrive.
 */
package search

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import app.feed.bindToView
import app.util.hideKeyboard
import app.util.observeOnMainThread
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentDrawerAdapter2
import flipboard.gui.PopoverContent
import flipboard.service.ContentGuideManager
import rx.ResultSubscriber

/**
 * The search page of the bottom navigation and of the tablet contents' search sheet: a
 * [SearchPanel] above the content guide's explore pager, shown as [PopoverContent]. A sub-tab id
 * opens that explore group's page; the page is shown in [layoutContainer].
 */
class SearchPresenter(
    flipboardActivity: FlipboardActivity,
    layoutContainer: ViewGroup?,
    initialSubtabId: String?,
) : PopoverContent {
    private val panel = SearchPanel(flipboardActivity, null, true, null)
    private val exploreAdapter = ContentDrawerAdapter2(flipboardActivity)
    private val explorePager = ViewPager2(flipboardActivity).apply { adapter = exploreAdapter }
    private val exploreTabs = TabLayout(flipboardActivity)

    /** A group asked for before the guide arrived; selected when it does. */
    private var pendingGroupId: String? = null

    override val view: View = LinearLayout(flipboardActivity).apply {
        orientation = LinearLayout.VERTICAL
        // The panel and the pager both take weight 1 with zero height, so they share equally the
        // space left after the tabs.
        addView(panel.contentView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(exploreTabs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(explorePager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        // The mediator keeps tabs and pages in step and labels each tab with its group's title
        // from the adapter.
        TabLayoutMediator(exploreTabs, explorePager) { tab, position ->
            tab.text = exploreAdapter.getGroupTitleAt(position)
        }.attach()
        ContentGuideManager.getGuideUpdates().events()
            .observeOnMainThread()
            .doOnNext {
                exploreAdapter.setConfigFolders(it.guide.sections)
                // Retries a selection that was made before the guide arrived; with nothing pending
                // this does nothing.
                selectSubTab(pendingGroupId)
            }
            .bindToView(view)
            .subscribe(ResultSubscriber())
        ContentGuideManager.fetchContentGuide().subscribe(ResultSubscriber())
        // While the adapter is still empty, this only records the id as pending.
        selectSubTab(initialSubtabId)
    }

    fun selectSubTab(subTabId: String?) {
        if (!subTabId.isNullOrEmpty()) {
            // The id is kept only while the adapter has no groups. With groups loaded, an id that
            // matches none clears any pending id and leaves the page unchanged.
            pendingGroupId = if (exploreAdapter.itemCount == 0) subTabId else null
            val index = exploreAdapter.indexOfGroup(subTabId)
            // A negative index means no group has this id, so the pager stays where it is.
            if (index >= 0) {
                // false jumps straight to the page without a smooth scroll.
                explorePager.setCurrentItem(index, false)
            }
        }
    }

    /** The bottom navigation passes the sub-tab to open as [title]. */
    override fun setTitleAndButton(title: String?, buttonText: String?) {
        selectSubTab(title)
    }

    override fun hide() {
        // Closes any soft keyboard the search field opened when the popover goes away.
        hideKeyboard(view)
    }
}
