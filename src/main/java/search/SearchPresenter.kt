package search

import android.view.View
import android.view.ViewGroup
import app.util.hideKeyboard
import flipboard.activities.FlipboardActivity
import flipboard.gui.PopoverContent

/**
 * The search page of the bottom navigation and of the tablet contents' search sheet: a
 * [SearchPanel] shown as [PopoverContent]. A sub-tab id opens that results tab; the page is shown
 * in [layoutContainer].
 */
class SearchPresenter(
    flipboardActivity: FlipboardActivity,
    layoutContainer: ViewGroup?,
    initialSubtabId: String?,
) : PopoverContent {
    private val panel = SearchPanel(flipboardActivity, null, true, null)

    override val view: View = panel.contentView

    init {
        selectSubTab(initialSubtabId)
    }

    fun selectSubTab(subTabId: String?) {
        if (!subTabId.isNullOrEmpty()) {
            panel.showResultsTab(subTabId)
        }
    }

    /** The bottom navigation passes the sub-tab to open as [title]. */
    override fun setTitleAndButton(title: String?, buttonText: String?) {
        selectSubTab(title)
    }

    override fun hide() {
        hideKeyboard(view)
    }
}
