/*
 * Forwards crash reporting startup unchanged to CrashReporter.start.
 */
package app.feed

import android.app.Application

object CrashReportingFacade {
    @JvmStatic
    fun start(application: Application, appSecret: String) =
        CrashReporter.start(application, appSecret)
}
