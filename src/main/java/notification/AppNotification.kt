/*
 * Builds and posts app-originated notifications. A subclass supplies the notification as an
 * Observable. post builds it on the IO scheduler, then shows it on the main thread through notify
 * under the id fixed at construction. notify makes sure the channel exists before posting. A build
 * error is logged and nothing is shown.
 */
package notification

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import app.R
import app.feed.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * A notification the app posts itself (e.g. "image saved"): subclasses build it, [post] builds it
 * off the main thread and shows it under [notificationId] on the given channel.
 */
abstract class AppNotification(private val notificationId: Int) {

    /**
     * Runs on an IO thread when called from post, so heavy work such as loading images may happen
     * here.
     */
    abstract fun buildNotification(context: Context, channelId: String): Observable<Notification>

    fun post(context: Context, channelId: String) {
        // The application context is used so that the background build holds no activity.
        val appContext = context.applicationContext
        // The work is built on IO, shown on the main thread, and any error is logged with the
        // notification id.
        buildNotification(appContext, channelId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ notification -> notify(appContext, channelId, notificationId, notification) },
                { e -> Logger.main.w(e, "could not build notification $notificationId") })
    }
}

/** Shows [notification] under [notificationId] on [channelId], made first if needed. */
fun notify(context: Context, channelId: String, notificationId: Int, notification: Notification) {
    // On Android versions without channels, the channel call has no effect.
    val manager = NotificationManagerCompat.from(context)
    // Called before every post. Creating a channel that already exists with the same id does not
    // make a second one, but it does update the channel's name to app_name.
    manager.createNotificationChannel(
        NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(context.getString(R.string.app_name))
            .build()
    )
    try {
        // The same id replaces a notification that is still showing.
        manager.notify(notificationId, notification)
    } catch (e: SecurityException) {
        // Notifications not permitted (POST_NOTIFICATIONS denied): nothing shown
    }
}
