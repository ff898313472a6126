package security.runtime

import android.app.Activity
import android.content.pm.PackageManager
import flipboard.app.FlipboardApplication

/**
 * Checks, each time a main screen comes to the front, that it runs inside this app as installed:
 * the process's application is the manifest's [FlipboardApplication] under its own package, the
 * activity is one that package declares, and its code comes from the app's own class loader.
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
        val application = activity.application as? FlipboardApplication ?: return false
        val appClass = FlipboardApplication::class.java
        val info = application.applicationInfo ?: return false
        if (info.className != appClass.name) return false
        if (application.packageName != appClass.`package`?.name) return false
        if (activity.packageName != application.packageName) return false
        if (activity.javaClass.classLoader !== appClass.classLoader) return false
        return try {
            activity.packageManager.getActivityInfo(activity.componentName, 0).packageName == application.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
