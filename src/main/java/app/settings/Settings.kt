/*
 * Reads the user's ids from the given preferences on every access, so a new login shows without
 * rebuilding the object; the session id is fixed when the object is made.
 */
package app.settings

import android.content.SharedPreferences
import java.util.UUID

/**
 * The ids of the user on this device as FlipboardManager saves them (saveUserIds writes uid, udid
 * and tuuid to the "uid-prefs" preferences); read on each use, so a login or logout shows at once.
 */
class Settings(private val preferences: SharedPreferences) : UserInfoProvider {
    override val userId: String
        get() = preferences.getString("uid", null) ?: "0"
    override val udid: String?
        get() = preferences.getString("udid", null)
    override val tuuid: String?
        get() = preferences.getString("tuuid", null)

    /** One id per process, so the requests of one run can be told apart in traces. */
    override val sessionId: String = UUID.randomUUID().toString()
}
