/*
 * Provides a toolbar that switches between a title mode, which shows the title, search and clear
 * buttons, and a search mode, which shows a text field instead. The search button enters search
 * mode. The back button leaves search mode, or calls onClickBack when search is already closed.
 * Each keystroke updates the field's hint icon at once, but searchTextChangedCallback gets the
 * text only after 500 ms without further changes, on the main thread. Entering and leaving search
 * mode each submit a usage event, and the exit event carries the time spent when an entry time was
 * recorded.
 */
package analytics

import app.util.getDrawableCompat
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import java.util.concurrent.TimeUnit
import app.R.attr as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.DimensionUtils
import app.util.getDrawable
import app.util.getThemeData
import app.util.hideKeyboard
import app.util.observeOnMainThread
import com.jakewharton.rxbinding4.widget.textChanges

/**
 * Action Bar For the Search List
 */
class SearchActionBar(context: Context) : FrameLayout(context) {
    private val backButton: View
    private val searchEditText: TextView
    val clearButton: View
    val titleView: TextView
    val searchButton: View
    private val clearIcon: Drawable

    /**
     * Callback for Search Text Changed Events
     */
    var searchTextChangedCallback: ((String?) -> Unit)? = null
    /**
     * callback for setting search mode
     */
    var searchModeToggled: ((Boolean) -> Unit)? = null
    /**
     * on click Call back if search has not been started
     */
    var onClickBack: (() -> Unit)? = null
    /**
     * Millisecond timestamp for the current search session; -1 means no session is open, so an
     * exit without a matching entry reports no time_spent.
     */
    private var searchModeStartTime: Long = -1

    private fun onSearchClick(view: View) {
        setSearchMode(true)
    }

    private fun onBackClick(view: View) {
        // collapseSearch returns false when the field is already hidden, so onClickBack runs only
        // when there is no open search to close.
        if (!collapseSearch()) {
            onClickBack?.invoke()
        }
    }

    private fun onSearchTextChanged(charSequence: CharSequence?) {
        // When the field has text, the left icon is removed; empty text restores clearIcon, so the
        // icon shows only while the field is blank.
        val cancelBox = !charSequence.isNullOrEmpty()

        // compoundDrawables is ordered left, top, right, bottom; passing back indices 1 to 3 means
        // only the left slot changes.
        val drawables: Array<Drawable?> = searchEditText.compoundDrawables
        when {
            (cancelBox) -> searchEditText.setCompoundDrawablesWithIntrinsicBounds(null, drawables[1], drawables[2], drawables[3])
            else -> searchEditText.setCompoundDrawablesWithIntrinsicBounds(clearIcon, drawables[1], drawables[2], drawables[3])
        }
    }

    private fun notifySearchTextChanged(charSequence: CharSequence?) {
        searchTextChangedCallback?.invoke(charSequence?.toString())
    }

    private fun onEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // Only the search action is consumed, after hiding the keyboard; returning false for any
        // other action leaves it to the default handling.
        return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            view.hideKeyboard()
            true
        } else {
            false
        }
    }

    private fun setSearchMode(isSearchMode: Boolean) {
        // Listeners hear about the change before the views are updated, and on every call, even
        // when the mode is already the requested one.
        searchModeToggled?.invoke(isSearchMode)

        // The text field and the title-mode views are always set to opposite visibility.
        searchEditText.visibility = if (isSearchMode) View.VISIBLE else View.GONE
        searchButton.visibility = if (isSearchMode) View.GONE else View.VISIBLE
        clearButton.visibility = if (isSearchMode) View.GONE else View.VISIBLE
        titleView.visibility = if (isSearchMode) View.GONE else View.VISIBLE

        // telemetry to indicate search opened/closed
        if (isSearchMode) {
            searchModeStartTime = System.currentTimeMillis()
            val usageEnter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            usageEnter[CommonEventData.type] = UsageEvent.Filter.search_history
            usageEnter.submit()

            searchEditText.requestFocus()
            DimensionUtils.showSoftKeyboard(context, searchEditText, 0)

        } else {
            val usageExit = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            usageExit[CommonEventData.type] = UsageEvent.Filter.search_history
            // Skips time_spent when the exit has no recorded entry, since subtracting the -1
            // marker would give a meaningless duration.
            if (searchModeStartTime > -1L) {
                usageExit[CommonEventData.time_spent] = (System.currentTimeMillis() - searchModeStartTime)
            }
            usageExit.submit()
            searchModeStartTime = -1
        }
    }

    /**
     * attempts to collapse search view, returns true if search was collapsed
     */
    fun collapseSearch() =

        (searchEditText.visibility == View.VISIBLE).also {
            // Clearing the text also goes through textChanges, so the hint icon comes back and,
            // 500 ms later, the callback receives an empty string.
            if (it) {
                setSearchMode(false)
                searchEditText.text = ""
                hideKeyboard()
            }
        }

    init {
        // The layout must be inflated into this view first, so the findViewById calls below can
        // find the child views.
        LayoutInflater.from(context).inflate(LayoutRes.view_history_action_bar, this)

        backButton = findViewById(IdRes.view_history_action_bar_back_button)
        searchEditText = findViewById(IdRes.view_history_action_bar_search_edit_text)
        clearButton = findViewById(IdRes.view_history_action_bar_clear_button)
        titleView = findViewById(IdRes.view_history_action_bar_title_view)
        searchButton = findViewById(IdRes.view_history_action_bar_search_button)
        clearIcon = context.getDrawableCompat(DrawableRes.search_hint_icon)

        setBackgroundColor(getThemeData(context, ColorRes.action_bar_background))
        elevation = context.resources.getDimension(DimenRes.action_bar_elevation)
        searchButton.setOnClickListener(::onSearchClick)
        backButton.setOnClickListener(::onBackClick)
        // enable search value debounce
        searchEditText.textChanges()
                .doOnNext(::onSearchTextChanged)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .doOnNext(::notifySearchTextChanged)
                .subscribe()

        searchEditText.setOnEditorActionListener(::onEditorAction)

    }
}
