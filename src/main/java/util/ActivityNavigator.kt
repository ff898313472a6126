/*
 * Starts screens from an activity: the account settings directly by intent, and the support chat
 * through AdLauncher.openSupport with a navFrom label.
 */
package util

import android.app.Activity
import android.content.Intent
import app.feed.AdLauncher
import flipboard.activities.UpdateAccountActivity

/** Opens the app's screens from places that have only an activity at hand. */
object ActivityNavigator {

    /** The account settings (name, email, password, profile), opened from [navFrom]. */
    @JvmStatic
    fun openAccountSettings(activity: Activity, navFrom: String) {
        // navFrom goes along as the extra_nav_from string extra; starting from an activity context
        // means no new-task flag is needed.
        activity.startActivity(Intent(activity, UpdateAccountActivity::class.java).putExtra("extra_nav_from", navFrom))
    }

    /** The support chat (the account help page's help action), opened from [navFrom]. */
    @JvmStatic
    fun navigateTo(activity: Activity, navFrom: String) = AdLauncher.openSupport(activity, navFrom)

    /** The feedback row of the settings: the support chat, opened from the settings. */
    @JvmStatic
    fun openFeedback(activity: Activity) = AdLauncher.openSupport(activity, "settings")
}
