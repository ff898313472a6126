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
