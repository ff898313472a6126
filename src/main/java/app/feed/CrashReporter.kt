/*
 * Starts App Center crash reporting, setting the crash listener first so it is in place when the
 * Crashes service starts.
 */
package app.feed

import android.app.Application
import com.microsoft.appcenter.AppCenter as AppCenterStarter
import com.microsoft.appcenter.crashes.Crashes

object CrashReporter {
    @JvmStatic
    fun start(application: Application, appSecret: String) {
        Crashes.setListener(AdditionalInfoReporter())
        AppCenterStarter.start(application, appSecret, Crashes::class.java)
    }
}
