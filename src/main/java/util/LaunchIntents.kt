/*
 * Builds the restart intent for the launch screen.
 */
package util

import android.content.Context
import android.content.Intent
import flipboard.activities.LaunchActivity

/** Intents that start the app from its launch screen again (after logout, for example). */
object LaunchIntents {

    /** A fresh task at the launch activity; [launchFrom] goes along as "launch_from" for usage. */
    @JvmStatic
    fun create(context: Context, launchFrom: String): Intent =
        Intent(context, LaunchActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK finishes every activity of the task before
            // LaunchActivity starts, so Back cannot return to the screens left behind.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("launch_from", launchFrom)
        }
}
