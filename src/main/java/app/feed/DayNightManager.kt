/*
 * Stores the chosen day/night theme as an enum ordinal in shared preferences and passes the
 * matching AppCompat night mode to AppCompatDelegate. setMode writes the preference before
 * reapplying it, so applyDayNightMode reads the new value and the theme changes at once.
 */
package app.feed

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import flipboard.service.AppPreferences
import app.R.string as StringRes

object DayNightManager {

    fun applyDayNightMode() {
        with(getMode()) {
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    fun getMode(): DayNightMode {
        val default = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) DayNightMode.SYSTEM else DayNightMode.LIGHT
        // The saved ordinal indexes values(), so reordering the enum entries changes what an
        // existing preference means; with nothing saved, API 29 and later follow the system and
        // older versions get LIGHT.
        return DayNightMode.values()[AppPreferences.sharedPreferences.getInt("pref_key_day_night_mode", default.ordinal)]
    }

    fun setMode(value: DayNightMode) {
        AppPreferences.sharedPreferences.edit {
            putInt("pref_key_day_night_mode", value.ordinal)
        }
        applyDayNightMode()
    }

    enum class DayNightMode(val displayNameResId: Int, val mode: Int, val requiresApi29: Boolean) {
        SYSTEM(StringRes.DAY_NIGHT_SYSTEM, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true),
        LIGHT(StringRes.DAY_NIGHT_LIGHT, AppCompatDelegate.MODE_NIGHT_NO, false),
        DARK(StringRes.DAY_NIGHT_DARK, AppCompatDelegate.MODE_NIGHT_YES, false)
    }
}
