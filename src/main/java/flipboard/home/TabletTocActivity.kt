/*
 * Tablet home screen that hosts a TocPager presenter and routes launch actions to it. The activity
 * holds a view model that stores the filter, search, category and sort state, and passes it to the
 * presenter. An action name in the intent extras picks a page on create. A later explore request
 * from onNewIntent is remembered and carried out in onResumeFragments. Presenter state is written
 * to the saved-instance bundle and read back on restore.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import app.drawer.TocView
import app.util.getAndRemoveStringExtra
import flipboard.activities.FlipboardActivity
import flipboard.activities.StateViewModel
import flipboard.service.AppPromptManager
import flipboard.service.FlipboardManager
import app.toc2.TocPager as TocPresenter

class TabletTocActivity : FlipboardActivity() {
    /**
     * Constants travel in intents by name and are read back with valueOf, so renaming one breaks
     * intents created with the old name.
     */
    enum class Action {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS,
    }
    class TocViewState : StateViewModel(), TocView.TocModel {
        override var isFiltered: Boolean = false

        override var searchText: CharSequence = ""

        override var category: TocView.TocCategory = TocView.TocCategory.ALL

        override var sortOrder: TocView.TocSortOrder = TocView.TocSortOrder.USER_DEFINED

        // As in the home screen's model: a filtered or sorted list keeps the user's order.
        override val isReorderable: Boolean
            get() = sortOrder == TocView.TocSortOrder.USER_DEFINED && !isFiltered
    }

    /**
     * First accessed in onCreate at setContentView, after super.onCreate, and built with the same
     * view model that createActivityState returns.
     */
    val presenter: TocPresenter by lazy {
        TocPresenter(
            activity = this,
            model = viewModel
        )
    }

    private val viewModel: TocViewState by lazy {
        ViewModelProvider(this).get(TocViewState::class.java)
    }
    override fun createActivityState(): TocViewState {
        return viewModel
    }

    override fun getScreenName(): String {
        return "tablet_toc"
    }

    /**
     * Returns null for an unknown name instead of throwing, so the when in onCreate falls through
     * to its empty branch.
     */
    private fun parseAction(
        actionName: String
    ): Action? {
        return try {
            Action.valueOf(actionName)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Set by onNewIntent and cleared by onResumeFragments once the explore page has been opened.
     */
    private var pendingExploreOpen = false
    private var exploreTargetGroupId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, unlike the flags that follow it.
        isBottomSheetEnabled = true
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true
        orientationAllowed = false
        setContentView(presenter.view)
        setFlipView(presenter.view)
        val intent = this.intent
        val action = intent.getAndRemoveStringExtra("extra_action_name")?.let(::parseAction)
        when(action) {
            Action.OPEN_TILES_PAGE -> presenter.showTocPage()
            Action.OPEN_PROFILE -> presenter.openProfile()
            // The target group id is optional, and a missing extra passes null to openSearch.
            Action.OPEN_EXPLORE -> presenter.openSearch(
                intent.getStringExtra("extra_content_guide_target_group_id")
            )
            Action.OPEN_NOTIFICATIONS -> presenter.openNotifications()
            else -> {}
        }
        // Update user state
        with(FlipboardManager.instance.currentUser) {
            // Syncs the current user only when shouldRefreshUserState accepts the current time.
            if (shouldRefreshUserState(System.currentTimeMillis())) {
                syncState(null)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = intent.getAndRemoveStringExtra("extra_action_name")?.let(::parseAction)
        // Only OPEN_EXPLORE is acted on for a new intent, and other actions are ignored. The
        // intent is not stored with setIntent.
        if (action == Action.OPEN_EXPLORE) {
            pendingExploreOpen = true
            exploreTargetGroupId = intent.getAndRemoveStringExtra("extra_content_guide_target_group_id")
        }
    }

    override fun onRestoreInstanceState(
        savedInstanceState: Bundle
    ) {
        super.onRestoreInstanceState(savedInstanceState)
        // Reads the key written in onSaveInstanceState and skips the restore if nothing was saved.
        savedInstanceState.getParcelable<Parcelable?>("presenter_state")?.let(presenter::restoreState)
    }

    override fun onResume() {
        super.onResume()
        AppPromptManager.showPromptsIfNeeded(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // onResumeFragments runs after onNewIntent, once fragments are resumed. Clearing both
        // fields stops a later resume from reopening explore.
        if (pendingExploreOpen) {
            presenter.openSearch(exploreTargetGroupId)
            pendingExploreOpen = false
            exploreTargetGroupId = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Put in before super so the presenter state is part of the saved bundle.
        outState.putParcelable("presenter_state", presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    companion object {
        fun createIntent(
            context: Context,
            action: Action? = null
        ): Intent = Intent(context, TabletTocActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK clears any existing activities in the target task, so this
            // activity starts as its root.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            action?.let { putExtra("extra_action_name", it.name) }
        }
    }
}
