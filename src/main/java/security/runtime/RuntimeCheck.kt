/*
 * check returns true when isGenuine passes. Otherwise it finishes this activity and the ones below
 * it in the task with the same affinity, then returns false so the caller stops setting up the
 * screen. isGenuine compares the package's ApplicationInfo and ActivityInfo with the running
 * objects, and fails on any missing or mismatched piece.
 */
package security.runtime

import android.app.Activity
import android.content.pm.PackageManager

/**
 * Checks, each time a main screen comes to the front, that it runs inside this app as installed:
 * the running application object is the one the package's manifest names, the activity is one
 * the package declares, and its code comes from the application's class loader.
 * When any of these fails the app's task is closed.
 */
object RuntimeCheck {

    @JvmStatic
    fun check(activity: Activity): Boolean {
        if (isGenuine(activity)) return true
        activity.finishAffinity()
        return false
    }

    private fun isGenuine(activity: Activity): Boolean {
        // A missing application or package name counts as a failure, not a pass.
        val application = activity.application ?: return false
        val packageName = application.packageName ?: return false
        val declared = try {
            activity.packageManager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        // The manifest's application class must be the one running.
        if (declared.className == null || declared.className != application.javaClass.name) return false
        if (activity.packageName != packageName) return false
        // This compares identity, not equality: the activity's class must come from the very same
        // loader as the application class.
        if (activity.javaClass.classLoader !== application.javaClass.classLoader) return false
        return try {
            // An activity component the package does not declare throws NameNotFoundException,
            // which fails the check.
            activity.packageManager.getActivityInfo(activity.componentName, 0).packageName == packageName
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
