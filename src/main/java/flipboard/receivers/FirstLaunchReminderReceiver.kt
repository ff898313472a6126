/*
 * Schedules, shows and clears a reminder notification for users who are still in first launch.
 * scheduleReminder sets a one-shot RTC alarm whose broadcast comes back to onReceive. onReceive
 * builds a notification that reopens FirstLaunchCoverActivity. cancelReminder withdraws the alarm,
 * and dismissReminder removes a posted notification. alarmIntent rebuilds the alarm's
 * PendingIntent on each call with the same request code and target, so the one cancelReminder
 * passes matches the one scheduleReminder set.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.R
import app.util.PendingIntentCompat
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.service.FlipboardManager

/**
 * Reminds a user who left the first-launch cover before finishing onboarding: a day after the cover
 * is left, a notification opens the cover again (with extra_from_reminder_notification).
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Onboarding finished since the reminder was scheduled: nothing to remind of
        if (!FlipboardManager.instance.isFirstLaunch) return
        // NEW_TASK is needed because the activity is started from a receiver's context, which has
        // no task of its own.
        val coverIntent = Intent(context, FirstLaunchCoverActivity::class.java)
            .putExtra("extra_from_reminder_notification", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Sharing REQUEST_CODE with the alarm does not clash, because this is an activity
        // PendingIntent and the alarm's is a broadcast one. FLAG_UPDATE_CURRENT refreshes the
        // extras of an earlier matching intent.
        val contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, coverIntent, PendingIntentCompat.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
        // setAutoCancel removes the notification when it is tapped, so dismissReminder matters
        // only while it is still showing.
        val notification = NotificationCompat.Builder(context, "general_flipboard")
            .setContentTitle(context.getString(R.string.first_launch_reminder_title))
            .setContentText(context.getString(R.string.first_launch_reminder_message))
            .setSmallIcon(R.drawable.ic_stat_flipboard)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        try {
            // The fixed NOTIFICATION_ID means a second reminder replaces the first instead of
            // stacking, and dismissReminder cancels by the same id.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Notifications not permitted (POST_NOTIFICATIONS denied): no reminder
        }
    }

    companion object {
        private const val REQUEST_CODE = 3000
        private const val NOTIFICATION_ID = 3000
        /**
         * One day in milliseconds, added to wall-clock time in scheduleReminder.
         */
        private const val DELAY_MILLIS = AlarmManager.INTERVAL_DAY

        /**
         * PendingIntent matching ignores extras and compares the request code and the explicit
         * intent, so every call yields the same alarm identity.
         */
        private fun alarmIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(context, REQUEST_CODE, Intent(context, FirstLaunchReminderReceiver::class.java),
                PendingIntentCompat.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))

        fun scheduleReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // set() with RTC is inexact and does not wake the device, so the reminder can arrive
            // later than a day. Calling this again replaces the earlier alarm, because the
            // PendingIntent matches.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MILLIS, alarmIntent(context))
        }

        fun cancelReminder() {
            // Takes the application context from FlipboardManager, so callers need no Context. The
            // intent still matches because its component is the same.
            val context = FlipboardManager.instance.context
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarmIntent(context))
        }

        fun dismissReminder(context: Context) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }
    }
}
