/*
 * Defines what a page inside a board must provide (state saving, activation, lifecycle hooks and
 * scrolling) and adds a default undo prompt for after a jump to the top. The default
 * showUndoSnackbar(View, Int) does nothing below the configured threshold. Above it, the prompt
 * either builds its own snackbar with enter and exit usage events or hands off to the user-comms
 * manager. In both paths, accepting scrolls back through scrollToPage with the saved position.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import app.R.string as StringRes
import app.feed.UserCommsManager
import app.feed.getActivity

/**
 * Describes a page shown inside a board.
 */
interface BoardPage {
    fun saveState(): Bundle?
    /** True when the saved state must not be kept (see saveState). */
    fun shouldDiscardState(): Boolean
    fun isAtStart(): Boolean
    fun getSection(): Section?
    fun scrollToPage(page: Int)
    /** Goes back to the start; with [show], an undo snackbar offers the way back. */
    fun showUndoSnackbar(show: Boolean = true)
    fun getItems(): List<FeedItem>?
    fun setActive(active: Boolean, bumpScroll: Boolean)
    fun isActive(): Boolean
    /** The host comes back from a stop. */
    fun onRestart()
    fun onCreate(bundle: Bundle?)
    fun onDestroy()

    /**
     * Returns a snackbar only on the local path; below the threshold or on the user-comms path it
     * returns null. Example: with a threshold of 5, position 3 shows nothing and returns null.
     */
    fun showUndoSnackbar(view: View, scrollPosition: Int): Snackbar? {
        if (scrollPosition >= FlipboardSettings.config.undoScrollToTopThreshold) {
            if (FlipboardSettings.config.disableUserCommsApi) {
                // A Ref lets the click listener set a flag that the dismiss callback, built
                // earlier, reads later.
                val undoClicked = Ref.BooleanRef()

                val startTime = System.currentTimeMillis()
                // 3500 is passed as a custom duration in milliseconds, which Snackbar accepts in
                // place of its length constants.
                val snackbar = Snackbar.make(view, StringRes.undo_scroll_to_top_message, 3500)
                    .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onDismissed(snackbar: Snackbar?, event: Int) {
                            super.onDismissed(snackbar, event)

                            val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                            usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                            usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                            usageEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                            // target_id is set to accept only when the undo action was tapped; a
                            // timeout or swipe leaves it unset.
                            if (undoClicked.element) {
                                usageEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                            }
                            usageEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                            usageEvent.submit()
                        }
                    })

                snackbar.setAction(StringRes.undo, View.OnClickListener {
                    // Mark that the UC was interacted with
                    undoClicked.element = true
                    scrollToPage(scrollPosition)
                    snackbar.dismiss()
                })
                snackbar.show()

                val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm);
                usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response);
                usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                usageEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                usageEvent.submit()

                return snackbar
            } else { // show user comm
                // No snackbar comes back from this branch, so null is returned and the caller has
                // nothing to dismiss later; the callback scrolls back to the saved position.
                UserCommsManager.showUserCommById(view.getActivity(), "continue_where_you_left_off_snackbar", null, { _, _ -> scrollToPage(scrollPosition) })
            }
        }

        return null
    }
}
