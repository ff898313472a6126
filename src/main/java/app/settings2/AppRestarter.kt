/*
 * Restarts the app by scheduling its launch activity through AlarmManager and then killing the
 * current process, and offers a confirmation dialog whose positive button triggers that restart.
 */
package app.settings2

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import app.feed.setUppercaseTitle
import app.util.PendingIntentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.activities.LaunchActivity
import app.R

object AppRestarter {
    fun restartApp(context: Context) {
        val restartIntent = Intent(context, LaunchActivity::class.java).apply {
            // NEW_TASK lets the intent start from a non-activity context, and CLEAR_TASK makes the
            // relaunch begin in a fresh task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            restartIntent,
            PendingIntentCompat.withMutability(
                PendingIntent.FLAG_CANCEL_CURRENT,
                mutable = false,
            ),
        )

        // The alarm fires about 100 ms later, after the process below has gone; if AlarmManager is
        // unavailable, nothing is scheduled and the app simply exits.
        ContextCompat.getSystemService(context, AlarmManager::class.java)?.set(
            AlarmManager.RTC,
            System.currentTimeMillis() + 100L,
            pendingIntent,
        )

        (context as? Activity)?.moveTaskToBack(true)
        Process.killProcess(Process.myPid())
    }
    fun showCloseAppDialog(context: Context, title: String) {
        AlertDialogBuilder(context)
            .setUppercaseTitle(title)
            .setMessage(R.string.launch_exit_confirm_yes)
            .setPositiveButton("Close App") { _, _ -> restartApp(context) }
            .setNegativeButton(R.string.launch_exit_confirm_no, null)
            .show()
    }
}
