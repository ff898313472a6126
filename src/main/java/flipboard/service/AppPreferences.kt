/*
 * Opens three private SharedPreferences files lazily, each on its first use, from the app context
 * of FlipboardManager.instance. Each file is exposed through a top-level property and through the
 * AppPreferences object, so Kotlin and Java callers share the same instances.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * Created on first access, so FlipboardManager.instance must already hold its app context by then.
 */
private val settingsPrefs by lazy {
    FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}
private val userPrefs by lazy {
    FlipboardManager.instance.appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
}
private val noBackupPrefs by lazy {
    FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE)
}

val globalSharedPrefs: SharedPreferences
    get() = settingsPrefs

/**
 * JvmName keeps this function's Java name from clashing with the getter generated for
 * globalSharedPrefs.
 */
@JvmName("globalSharedPrefsOf")
fun getGlobalSharedPrefs(): SharedPreferences = globalSharedPrefs

val globalUserSharedPrefs: SharedPreferences
    get() = userPrefs

val globalNoBackupSharedPrefs: SharedPreferences
    get() = noBackupPrefs

/** The app's settings preferences ([AppPreferences.sharedPreferences]). */
fun getSharedPrefs(): SharedPreferences = AppPreferences.sharedPreferences

/** The app's preference files as one object: settings, per-user and not-backed-up. */
object AppPreferences {
    @JvmStatic
    val sharedPreferences: SharedPreferences
        get() = settingsPrefs

    @JvmStatic
    val userSharedPreferences: SharedPreferences
        get() = userPrefs

    @JvmStatic
    val noBackupSharedPreferences: SharedPreferences
        get() = noBackupPrefs
}
