/*
 * Listens on the user manager's event bus, bound to the given activity, and reacts to two kinds of
 * event. A topic request associates a topical board with the activity. A user session reports the
 * current user's unread count through the callback. Events are filtered before the main-thread
 * step, so the handler only ever receives those two types.
 */
package flipboard.gui

import app.feed.bindToActivity
import app.util.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.GroupMagazineInvites
import flipboard.service.FlipboardManager
import flipboard.service.SectionTopicRequest
import flipboard.service.UserHolder
import flipboard.service.UserManager
import flipboard.service.UserSession

object NotificationBadgeBinder {

    /**
     * Any other UserHolder event is dropped here, so it never reaches the main thread or the
     * handler.
     */
    private fun isNotificationEvent(event: UserHolder): Boolean = event is SectionTopicRequest || event is UserSession

    private fun handleNotificationEvent(
        activity: FlipboardActivity,
        onNotificationsCountChanged: (Int) -> Unit,
        event: UserHolder
    ) {
        if (event is SectionTopicRequest) {
            val topicRequest = event
            GroupMagazineInvites.associateTopicalBoard(
                activity,
                topicRequest.section,
                topicRequest.rootTopicId,
                topicRequest.title
            )
        } else if (event is UserSession) {
            // The count is read from the current user when the event arrives, not from the event
            // itself.
            onNotificationsCountChanged(FlipboardManager.instance.currentUser.unreadCount)
        }
    }

    fun bindNotificationsCount(
        activity: FlipboardActivity,
        onNotificationsCountChanged: (Int) -> Unit
    ) {
        // The subscription returned by subscribe() is not kept; the bindToActivity step is the
        // only link to the activity. Handling happens in doOnNext after observeOnMainThread, so
        // the callback and the board association run on that thread.
        UserManager.bus
            .filter { isNotificationEvent(it) }
            .bindToActivity(activity)
            .observeOnMainThread()
            .doOnNext { handleNotificationEvent(activity, onNotificationsCountChanged, it) }
            .subscribe()
    }
}
