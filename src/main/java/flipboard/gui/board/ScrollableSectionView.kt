/*
 * Gives RecyclerView-backed board pages shared activation, scroll tracking, jump-to-top with undo,
 * and usage-tracker bookkeeping. onCreate must run first. It wires the listeners that keep
 * scrollOffset current, registers sectionState in the model, and subscribes to time-spent and
 * fetch events; onDestroy disposes those subscriptions. setActive starts or pauses the tracker
 * when activating and resumes or ends it when deactivating. Both steps go through the model's
 * shared sectionViews and sectionFlags maps.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import io.reactivex.rxjava3.disposables.Disposable
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import app.util.observeOnMainThread
import views.ViewUtils
import app.feed.SectionHolder
import app.feed.bindToView
import app.feed.dismissIfShown

/**
 * Provides convenience methods for [BoardPage] implementations.
 */
abstract class ScrollableSectionView(
        @get:JvmName("sectionValue")
        protected val section: Section,
        protected val model: SectionHolder,
        protected var navFrom: String
        ) : BoardPage {

    protected abstract val recyclerView: RecyclerView
    protected abstract val layoutManager: LinearLayoutManager
    abstract val contentView: View
    /** Called when scrolling stops while the page is active. */
    abstract fun reportVisibleItems()
    /** The usage tracker of this page, registered in the model's sectionViews on create. */
    protected abstract val sectionState: SectionViewUsageTracker
    abstract fun getFeedItems(): List<FeedItem>

    /**
     * Holds the subscriptions made in onCreate so onDestroy can dispose them together.
     */
    protected val disposables: MutableList<Disposable> = ArrayList()
    /**
     * Serves as the active flag: isActive returns it and only setActive writes it.
     */
    protected var isLoading = false
        private set
    /**
     * Stays -1 until the first layout or a downward scroll records a value. showUndoSnackbar(Boolean) can
     * fall back to it, so the undo target may be -1.
     */
    protected var scrollOffset = -1
        private set

    /** The host shows or hides its subsections bar over this page; pages that care override this. */
    open fun setSubsectionsVisible(visible: Boolean, animate: Boolean) = Unit

    override fun shouldDiscardState() = true

    override fun getSection(): Section = section

    override fun saveState(): Bundle? = null

    override fun isActive() = isLoading

    override fun getItems(): List<FeedItem>? = getFeedItems()

    override fun isAtStart(): Boolean = !recyclerView.canScrollVertically(-1)

    override fun scrollToPage(position: Int) {
        scrollFeedTo(position)
    }

    override fun showUndoSnackbar(showUndo: Boolean) {
        // Prefers the first fully visible row; when none is fully visible, it falls back to the
        // last recorded scrollOffset.
        val currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val returnPosition = if (currentPosition == RecyclerView.NO_POSITION) {
            scrollOffset
        } else {
            currentPosition
        }

        // The list jumps to the top first, and any old snackbar is dismissed and dropped, so at
        // most one undo prompt is held.
        scrollFeedTo(0)
        snackbar?.dismissIfShown()
        snackbar = null;

        if (showUndo) {
             snackbar = showUndoSnackbar(contentView, returnPosition)
        }
    }

    override fun setActive(loading: Boolean, animated: Boolean) {
        // A call with the value already set does nothing, so the tracker is not started or ended
        // twice.
        if (this.isLoading != loading) {
            this.isLoading = loading
            ViewUtils.setActive(contentView, loading)
            if (loading) {
                onActivated()
            } else {
                resetSectionState()
            }
        }
    }

    override fun onRestart() {
        navFrom = "background"
    }

    override fun onCreate(bundle: Bundle?) {
        // Record the list position once the first layout is done.
        recyclerView.doOnLayout { scrollOffset = layoutManager.findFirstVisibleItemPosition() }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls update scrollOffset; after scrolling back up, it still
                // holds the position from the last downward move.
                if (dy > 0) scrollOffset = layoutManager.findFirstVisibleItemPosition()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // reportVisibleItems runs only while the page is in the loading state.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isLoading) {
                    reportVisibleItems()
                }
            }
        })

        // Registered before the subscriptions, since applyScrollDelta, onActivated and
        // resetSectionState look the tracker up in this map.
        model.sectionViews[section] = sectionState

        disposables.add(SectionViewUsageTracker.instance().bindToView(recyclerView)
        .filter { isSameSection(it) }
        .doOnNext { applyScrollDelta(it) }
        .subscribe())

        // A fetch-triggered event dismisses and drops any open undo snackbar, on the main thread.
        disposables.add(section.pageEvents.eventBus
        .bindToView(contentView)
        .filter { isFetchTriggered(it) }
        .observeOnMainThread()
        .doOnNext { dismissSnackbar(it) }
        .subscribe())
    }

    override fun onDestroy() {
        snackbar = null
        disposables.forEach { it.dispose() }

    }

    /**
     * Add a scroll listener to the recycler view
     */
    fun addScrollListener(onScrollListener: RecyclerView.OnScrollListener) = recyclerView.addOnScrollListener(onScrollListener)

    /**
     * Remove a scroll listener from the recycler view
     */
    fun removeScrollListener(onScrollListener: RecyclerView.OnScrollListener) = recyclerView.removeOnScrollListener(onScrollListener)

    private var snackbar: Snackbar? = null

    protected open fun onActivated() {
        // An already active tracker is paused instead of started again; start receives the current
        // navFrom.
        if (model.sectionViews[section]?.isActive() == true) {
            model.sectionViews[section]?.pause()
        } else {
            model.sectionViews[section]?.start(section, navFrom)
        }
    }

    private fun resetSectionState() {
        // A true flag means the tracker is resumed and the flag cleared; otherwise the visit is
        // ended and navFrom is reset from the model for the next start.
        if (true == model.sectionFlags[section]) {
            model.sectionViews[section]?.resume()
            model.sectionFlags[section] = false
        } else {
            model.sectionViews[section]?.end(section, navFrom)
            navFrom = model.navFrom
        }
    }

    private fun scrollFeedTo(position: Int) {
        // Jumps near the target first so the smooth scroll covers about 10 rows at most. Example:
        // target 0 with scrollOffset 40 jumps to 10, then smooth-scrolls to 0. Target 50 jumps to
        // 40 first. Target 0 with scrollOffset 8 or -1 smooth-scrolls all the way.
        if (position == 0 && scrollOffset > 10) {
            recyclerView.scrollToPosition(10)
        } else if (position > 10) {
            recyclerView.scrollToPosition(position - 10)
        }
        // Posted so the smooth scroll starts after the jump has been applied.
        recyclerView.post { scrollListTo(position) }
    }

    private fun scrollListTo(position: Int) {
        recyclerView.smoothScrollToPosition(position)
    }

    private fun isSameSection(timeSpent: SectionTimeSpent) = timeSpent.sectionId == section.remoteId

    private fun applyScrollDelta(timeSpent: SectionTimeSpent) {
        model.sectionViews[section]?.run {
            scrollDistance = scrollDistance + timeSpent.timeSpent
        }
    }

    private fun isFetchTriggered(it: Section.ItemEvent) = it is Section.SectionItemEvent.FetchTriggered

    private fun dismissSnackbar(it: Section.ItemEvent) {
        snackbar?.dismissIfShown()
        snackbar = null
    }
}
