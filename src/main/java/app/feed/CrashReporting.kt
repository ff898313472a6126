package app.feed

import com.google.firebase.crashlytics.FirebaseCrashlytics

fun recordException(throwable: Throwable, extraInfo: String? = null) {
	FirebaseCrashlytics.getInstance().apply {
		// The key is set only when extraInfo is given, so an earlier value can remain attached to
		// later reports.
		extraInfo?.let { setCustomKey("extraInfo",it) }
		recordException(throwable)
	}
}

/** recordException with its defaults (no extra info), under the name most callers use. */
fun recordExceptionWithDefaults(throwable: Throwable) = recordException(throwable)

/** The same report as an object call, for callers that name it CrashReporting.report. */
object CrashReporting {
	@JvmStatic
	fun report(throwable: Throwable, extraInfo: String? = null) = recordException(throwable, extraInfo)
}

/** [recordException] for this throwable. */
@JvmName("recordThrowable")
fun Throwable.recordException(extraInfo: String? = null) = recordException(this, extraInfo)
