/*
 * Shows the user's view history through a presenter that owns the content view and does the
 * loading. The activity builds the presenter in onCreate from the history section, the shared view
 * model and the navigation source read from the launch intent, then forwards lifecycle events to
 * it. onCreate and onResume tell the presenter it is active and should load, and onPause tells it
 * to stop loading.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import analytics.ViewHistoryHelper
import analytics.ViewHistoryModel
import analytics.ViewHistoryPresenter
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity

class ViewHistoryActivity : FlipboardActivity() {
    /**
     * The same instance is given to the presenter and returned as the activity state, and
     * ViewModelProvider keeps it across configuration changes.
     */
    private val viewModel: ViewHistoryModel by lazy {
        ViewModelProvider(this).get(ViewHistoryModel::class.java)
    }

    override fun createActivityState(): ViewHistoryModel {
        return viewModel
    }

    override fun getScreenName(): String {
        return "view_history"
    }

    /**
     * Assigned only in onCreate, so every callback below that uses it relies on onCreate having
     * run first.
     */
    private lateinit var viewHistoryPresenter: ViewHistoryPresenter

    override fun onBackPressed() {
        // While the presenter reports an active search, back does nothing here and the activity
        // stays open.
        if (!viewHistoryPresenter.isSearchActive) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "unknown" when the extra is absent; start() always supplies it.
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        viewHistoryPresenter = ViewHistoryPresenter(
            activity = this,
            viewHistorySection = ViewHistoryHelper.getViewHistorySection(this),
            viewModel = viewModel,
            navFrom = navFrom
        )
        isBottomSheetEnabled = true
        setContentView(viewHistoryPresenter.contentView)
        viewHistoryPresenter.onCreate(savedInstanceState)
        viewHistoryPresenter.onActiveChanged(load = true, scrollToStart = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewHistoryPresenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewHistoryPresenter.onActiveChanged(load = false, scrollToStart = true)
    }

    override fun onResume() {
        super.onResume()
        viewHistoryPresenter.onActiveChanged(load = true, scrollToStart = true)
    }

    companion object {
        /**
         * Puts navFrom under the key that onCreate reads.
         */
        fun start(context: Context, navFrom: String) {
            Intent(context, ViewHistoryActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
                context.startActivity(this)
            }
        }
    }
}
