/*
 * Decides whether the user counts as happy from crash-free time, detail views since the last crash
 * reset, a locale check and recent app launches, all kept in preferences. recordAppLaunch and
 * recordDetailView feed the counters, and resetCrashState restarts the crash-free window. A
 * synchronized one-shot pending flag is set by one caller and later consumed by another.
 */
package app.feed

import android.annotation.SuppressLint
import app.util.getStringSetOrNull
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.globalSharedPrefs

object HappyUser {
    private var pending = false

    private val countAppLaunches: Int
        get() {
            val jsonstrings = globalSharedPrefs.getStringSetOrNull("active_user_key_app_launches")
            return jsonstrings?.size ?: 0
        }

    @JvmStatic
    fun isHappyUser(): Boolean {
        val prefs = FlipboardManager.instance.preferences
        val config = FlipboardSettings.config

        var lastCrashTime = prefs.getLong("happy_user_key_last_crash", 0)
        // A missing crash time reads as 0, so the first check stamps now; the days rule then fails
        // until the minimum period has passed.
        if (lastCrashTime == 0L) {
            lastCrashTime = System.currentTimeMillis()
            FlipboardManager.instance.preferences.edit().putLong("happy_user_key_last_crash", lastCrashTime).apply()
        }

        // The 1L makes the product Long: 30 days is 2,592,000,000 ms, above Int's maximum.
        return System.currentTimeMillis() - lastCrashTime >= config.happyUserMinimumDaysSinceLastCrash * 1L * 24 * 60 * 60 * 1000 &&
                prefs.getInt("happy_user_key_detail_views_since_last_crash", 0) >= config.happyUserMinimumDetailViewsSinceLastCrash &&
                (!config.happyUserHasOwnLocale || ShareHelper.shouldShowTextRemovalWarning()) &&
                countAppLaunches >= config.activeUserMinimumAppUsesLastPeriod
    }

    @JvmStatic
    fun recordAppLaunch() {
        val oldValues = globalSharedPrefs.getStringSetOrNull("active_user_key_app_launches") ?: emptySet()
        val config = FlipboardSettings.config
        // Keeps only launches newer than the period, adds now, and saves the set. Equal timestamps
        // collapse, and a non-numeric entry makes parseLong throw.
        val entriesToRemove = oldValues.map(java.lang.Long::parseLong).filter { launchTime ->
            System.currentTimeMillis() - launchTime.toLong() < config.activeUserMinimumAppUsesPeriod * 1L * 24 * 60 * 60 * 1000
        }
        val newValues = entriesToRemove.map { it.toString() }.toMutableSet()
        newValues.add(System.currentTimeMillis().toString())
        FlipboardManager.instance.preferences.edit().putStringSet("active_user_key_app_launches", newValues).apply()
    }

    @SuppressLint("CommitPrefEdits")
    @JvmStatic
    fun resetCrashState() {
        // commit writes synchronously, unlike the apply calls elsewhere here.
        FlipboardManager.instance.preferences.edit().putLong("happy_user_key_last_crash", System.currentTimeMillis())
                .remove("happy_user_key_detail_views_since_last_crash").commit()
    }

    @JvmStatic
    fun recordDetailView() {
        FlipboardManager.instance.preferences.edit().putInt("happy_user_key_detail_views_since_last_crash",
                FlipboardManager.instance.preferences.getInt("happy_user_key_detail_views_since_last_crash", 0) + 1).apply()
    }

    @JvmStatic
    @Synchronized fun setPending(pending: Boolean) {
        HappyUser.pending = pending
    }

    @JvmStatic
    @Synchronized fun consumePending(): Boolean {
        // Returns the flag and clears it, so each set is seen by one caller.
        val value = pending
        pending = false
        return value
    }
}
