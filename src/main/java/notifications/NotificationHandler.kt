/*
 * Turns push messages into system notifications. showNotification drops messages meant for another
 * user or already expired. It then builds a tap intent to the app's URL handler activity, with the
 * usage bundle and the notification id as extras. The notification is posted through
 * notification.notify on one fixed channel. dismiss cancels the tapped notification by that id,
 * and clearBadge cancels all of the app's notifications.
 */
package notifications

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import notification.notify as postNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.util.PendingIntentCompat
import app.R
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler

/**
 * Shows push messages as system notifications. A tap opens FlipboardUrlHandler with the message's
 * actionURL (or the magazine of a social notification, else the home feed) and the
 * `extra_notification_usage` / `extra_notification_id` extras it reports and dismisses with.
 */
object NotificationHandler {
    /**
     * Every push uses this single channel; notify creates it on first use.
     */
    private const val CHANNEL_ID = "general_flipboard"

    /** Posts [message] unless it is for another user or has expired. */
    @JvmStatic
    fun showNotification(context: Context, message: NotificationMessage) {
        val currentUid = FlipboardManager.instance.currentUser.uid
        // A message is shown only if ignoreUid is the string "true", or it has no uid, or its uid
        // matches the current user.
        if (message.ignoreUid != "true" && message.uid != null && message.uid != currentUid) return
        // An expireAt of 0 or less means the message never expires.
        if (message.expireAt > 0 && toMillis(message.expireAt) < System.currentTimeMillis()) return

        // The clock's low 32 bits serve as the notification id. They also serve as the
        // PendingIntent request code below, so posts made at different moments keep separate
        // intents.
        val notificationId = System.currentTimeMillis().toInt()
        // Only the usage fields the message has are copied, plus the time of receipt, for the
        // handler to report.
        val usage = Bundle().apply {
            message.usage_event_type?.let { putString("usage_event_type", it) }
            message.flab_cell_id?.let { putString("flab_cell_id", it) }
            message.flab_experiment_id?.let { putString("flab_experiment_id", it) }
            putLong("timeReceived", System.currentTimeMillis())
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl(message)))
            .setClass(context, FlipboardUrlHandler::class.java)
            .putExtra("extra_notification_usage", usage)
            .putExtra("extra_notification_id", notificationId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT makes a PendingIntent with the same request code take this intent's
        // extras.
        val contentIntent = PendingIntent.getActivity(
            context, notificationId, intent,
            PendingIntentCompat.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )
        // The title falls back in order: the message title, then the magazine's text, then the app
        // name.
        val title = message.title ?: message.group?.magazine?.magazineText ?: context.getString(R.string.app_name)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message.alert)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))
            .setSmallIcon(R.drawable.ic_stat_flipboard)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .apply { if (message.dateSent > 0) setWhen(toMillis(message.dateSent)) }
            .build()
        postNotification(context, CHANNEL_ID, notificationId, notification)
    }

    /** As [showNotification] (the debug settings' mock pushes). */
    @JvmStatic
    fun handleNotification(context: Context, message: NotificationMessage) = showNotification(context, message)

    /** Removes the notification a tap opened. */
    @JvmStatic
    fun dismiss(context: Context, notificationId: Int) {
        // -1 stands for no id, and nothing is cancelled.
        if (notificationId != -1) NotificationManagerCompat.from(context).cancel(notificationId)
    }

    /** The notifications page was seen: the posted notifications (and the launcher badge) go. */
    @JvmStatic
    fun clearBadge(activity: Activity) {
        // Cancels every notification this app has posted, not only pushes.
        NotificationManagerCompat.from(activity).cancelAll()
    }

    private fun targetUrl(message: NotificationMessage): String {
        // An explicit action URL always wins.
        message.actionURL?.let { return it }
        val magazineId = message.group?.magazine?.magazineId
        // The magazine id is percent-encoded so that characters such as "/" stay within one path
        // segment. Without a magazine, the target is the home feed.
        return if (magazineId != null) "flipboard://showSection/" + Uri.encode(magazineId) else "flipboard://showhomefeed"
    }

    /** Server times come in seconds; values already in milliseconds are kept. */
    private fun toMillis(time: Long): Long = if (time < 100_000_000_000L) time * 1000 else time
}
