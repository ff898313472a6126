package app.feed

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.collection.ArrayMap
import app.crash.CrashRecorder
import app.util.StringFormatter
import app.util.subscribeOnIo
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.util.Collections

/**
 * A simple logging framework, supporting optionally enabling more detailed logs.
 * To log, just get a Logger for your service and write to that logger. nb. Will not work if disabled.
 * To log regardless of the enabled state of loggers use the log() method below.
 */
class Logger(val name: String, isEnabledDefault: Boolean) {
	/**
	 * Loggers that were enabled survive restarts because the setter stores them in logPrefs; the
	 * initial default value is not written there.
	 */
	var isEnabled = isEnabledDefault
		set(v) {
			// Writing the same value again is a no-op, so no preference edit and no "logging
			// on/off" line.
			if (isEnabled != v) {
				field = v
				val f = logPrefs.edit()
				if (v) {
					f.putBoolean(name, true)
				} else {
					// Only enabled loggers are stored, so on the next start every key present in
					// logPrefs is restored as enabled.
					f.remove(name)
				}
				f.apply()
				val s = StringFormatter.format("%s: logging %s", name, if (field) "on" else "off")
				// Announced through writeLogcat, because log() would drop the "off" message once
				// the logger is disabled.
				writeLogcat(LogLevel.DEBUG, s)
			}
		}

	/** The same flag under its older name. */
	var enabled: Boolean
		get() = isEnabled
		@JvmName("setEnabledFlag") set(v) { isEnabled = v }

	/** Short forms: the message is logged as it is (no format), a lambda only runs when enabled. */
	fun d(message: String) = log(LogLevel.DEBUG, "%s", message)

	fun d(message: String, t: Throwable?) = log(LogLevel.DEBUG, "%s %-E", message, t ?: "")

	inline fun d(message: () -> String) {
		if (isEnabled) d(message())
	}

	/** A formatted debug line, as [debug]; Java callers write it `d("… %s", value)`. */
	@JvmName("d")
	fun debugFormatted(format: String, vararg args: Any) = debug(format, *args)

	fun i(message: String, t: Throwable? = null) = log(LogLevel.INFO, "%s %-E", message, t ?: "")

	fun w(t: Throwable, message: String) = log(LogLevel.WARN, "%s %-e", message, t)

	fun e(message: String) = log(LogLevel.ERROR, "%s", message)

	fun debug(format: String, vararg args: Any) {
		log(LogLevel.DEBUG, format, *args)
	}

	fun debugThrowable(t: Throwable) {
		debug("%-E", t)
	}

	fun error(format: String, vararg args: Any) {
		log(LogLevel.ERROR, format, *args)
	}

	fun errorThrowable(t: Throwable) = error("%-E", t)

	fun error(t: Throwable) = errorThrowable(t)

	inline fun info(message: () -> String) {
		if (isEnabled) i(message())
	}

	fun info(format: String, vararg args: Any) {
		log(LogLevel.INFO, format, *args)
	}

	fun warn(format: String, vararg args: Any) {
		log(LogLevel.WARN, format, *args)
	}

	fun warnThrowable(t: Throwable) = warn("%-e", t)

	/**
	 * Synchronized on this Logger, so messages from one logger never interleave their chunks in
	 * logcat.
	 */
	@Synchronized
	@JvmName("logMessage")
	private fun log(level: LogLevel, format: String, vararg args: Any) {
		if (enabled) {
			var s = StringFormatter.format(format, *args)
			if (name != "main") { // messages of other loggers are prefixed with the logger name
				s = StringFormatter.format("%s: %s", name, s)
			}
			writeLogcat(level, s)
		}
	}

	enum class LogLevel {
		DEBUG, INFO, WARN, ERROR
	}

	companion object LoggerCompanion {
		lateinit var logPrefs: SharedPreferences

		@JvmStatic
		val baseTag = "flip"

		/** The tag of the main logger, under the names its callers use. */
		val tag get() = baseTag

		fun appTag() = baseTag

		fun defaultTag() = baseTag

		// Loggers that were enabled before are restored from the preferences
		private val loggerMap: ArrayMap<String, Logger> by lazy {

			fun init(): ArrayMap<String, Logger> {
				val m = ArrayMap<String, Logger>()
				logPrefs.all.keys.forEach {
					val l = Logger(it, true)
					m.put(l.name, l)
				}
				return m
			}
			init()
		}

		// Common loggers are listed here
		@JvmField
		val MAIN = Logger("main", true)

		@JvmField
		val main = MAIN

		@JvmField
		val global = MAIN

		// Disabled by default
		val INTERNAL = Logger("internal", false)
		/**
		 * Captured when the companion initialises, before this class installs its own handler, so
		 * the crash is forwarded to the earlier handler rather than back into handleUncaught.
		 */
		private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
		private fun handleUncaught(t: Thread, e: Throwable) {
			// Each hook is guarded on its own so a failure in one still lets the next run and the
			// default handler receive the crash.
			try {
				CrashRecorder.record(t, e)
			} catch (ignored: Throwable) {}
			try {
				CrashHooks.onCrash()
			} catch (ignored: Throwable) {}
			defaultHandler?.uncaughtException(t, e)
		}

		init {
			Thread.setDefaultUncaughtExceptionHandler(::handleUncaught);

		}

		/**
		 * Writes under "flipapi" whatever the enabled state; a message of 5000 chars goes out as
		 * 2048, 2048 and 904.
		 */
		@JvmStatic
		fun log(level: LogLevel, format: String, vararg args: Any) {
			val s = StringFormatter.format(format, *args)
			val l = s.length
			var offset = 0
			while (offset < l) {
				// Logcat truncates long entries, so messages are split into pieces of at most 2048
				// chars; an empty string writes nothing.
				val count = minOf(l - offset, 2048)
				val end = offset + count
				val log = s.substring(offset, end)

				when (level) {
					LogLevel.DEBUG -> Log.d("flipapi", log)
					LogLevel.INFO -> Log.i("flipapi", log)
					LogLevel.WARN -> Log.w("flipapi", log)
					LogLevel.ERROR -> Log.e("flipapi", log)
				}

				offset = end
			}
		}

		@JvmStatic
		@Synchronized
		fun getLogger(name: String): Logger {
			return getOrCreate(name)
		}

		fun get(name: String) = getOrCreate(name)

		@JvmStatic
		@JvmOverloads
		fun create(name: String, enabled: Boolean = false) = getOrCreate(name, enabled)

		@JvmStatic
		@Synchronized
		fun getOrCreate(name: String, enabled: Boolean = false): Logger {
			var logger = loggerMap[name]
			if (logger == null) {
				logger = Logger(name, enabled)
				loggerMap.put(name, logger)
			}
			return logger
		}

		@Synchronized
		fun getLoggerNames(): Collection<String> {
			val names = ArrayList<String>(loggerMap.keys)
			Collections.sort(names)
			return names
		}

		@JvmStatic
		@Synchronized
		fun init(context: Context) {
			// Must run before any logger is enabled or disabled, or before loggerMap is first
			// used, since logPrefs is lateinit.
			logPrefs = context.getSharedPreferences("logs", 0)
		}

		// Masks all but the last [length] characters, e.g. "****1234"; strings no longer than [length] get a single "*" prefix
		@JvmStatic
		fun mask(length: Int, str: String?) = maskAllButLast(length, str)

		@JvmStatic
		fun maskAllButLast(length: Int, str: String?): String {
			if (str == null) return "n/a"
			var tail = ""
			tail = if (str.length > length) {
				str.substring(str.length -length,str.length)
			} else {
				str
			}
			// With length 4, "12345678" gives "****5678" and "12" gives "*12".
			return (if (str.length <= length) { "*"} else {
				"****" }) + tail
		}

		// Write to logcat under the base tag, regardless of whether any logger is enabled
		fun writeLogcat(level: LogLevel, message: String) {
			val l = message.length
			var offset = 0
			while (offset < l) {
				val count = minOf(l - offset, 2048)
				val end = offset + count
				val log = message.substring(offset, end)
				when (level) {
					LogLevel.DEBUG -> Log.d(baseTag, log)
					LogLevel.INFO -> Log.i(baseTag, log)
					LogLevel.WARN -> Log.w(baseTag, log)
					LogLevel.ERROR -> Log.e(baseTag, log)
				}
				offset = end
			}
		}

		// Read the last 500 lines of this process's logcat output
		fun readLogcat(): String? {
			var p: Process
			var log: String? = null
			try {
				// Capped at 500 lines and filtered to this process id; on IOException null is
				// returned.
				p = Runtime.getRuntime().exec("logcat -d -v threadtime -t 500 --pid=" + android.os.Process.myPid())
				log = p.inputStream.reader(Charsets.UTF_8).readText()
			} catch (e: IOException) {

			}
			return log
		}

		// Initializes the logger map off the calling thread
		fun scheduleLogCount() = Observable.empty<Any>().subscribeOnIo().doOnComplete { loggerMap.size }.subscribe()
	}
}

/** Logs [t] with the message to the internal logger; the message is only built when it is enabled. */
inline fun logInternalDebug(t: Throwable? = null, message: () -> String) {
	if (Logger.INTERNAL.isEnabled) Logger.INTERNAL.d(message(), t)
}
