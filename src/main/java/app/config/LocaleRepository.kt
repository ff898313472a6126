/*
 * Resolves locale strings, letting overrides in the settings store win over system defaults; the
 * store is re-read on each access.
 */
package app.config

import android.content.SharedPreferences
import java.util.Locale

class LocaleRepository(private val settingsSharedPrefs: SharedPreferences) : LocaleInfo {

    companion object {

        /**
         * Captured once when the class loads, so a later change of the system default reaches
         * language but not locale.
         */
        private var defaultLocale: String = Locale.getDefault().toString()
    }

    override val locale: String
        get() = getLocaleOverride() ?: defaultLocale

    override val language: String
        get() = Locale.getDefault().language

    override val contentGuideLocale: String
        get() = settingsSharedPrefs.getString("content_guide_locale", null) ?: locale

    fun getLocaleOverride(): String? {
        return settingsSharedPrefs.getString("locale_override", null)
    }
}
