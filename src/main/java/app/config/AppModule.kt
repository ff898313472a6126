/*
 * Factory functions that build the config repositories and the user agent. Each repository
 * provider makes a new instance per call, while provideDisplayInfo and provideLocaleInfo return
 * the repository they are given, typed as its read-only interface.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences

object AppModule {

    fun provideDisplayInfo(displayRepository: DisplayRepository): DisplayInfo {
        return displayRepository
    }

    /**
     * Both stores share one type, so argument order decides which store the app-mode override and
     * flipMode read; keep settings first and user settings second.
     */
    fun provideDisplayRepository(
        appContext: Context,
        appConfigProvider: AppConfigProvider,
        settingsSharedPrefs: SharedPreferences,
        userSettingsSharedPrefs: SharedPreferences
    ): DisplayRepository {
        return DisplayRepository(appContext, appConfigProvider, settingsSharedPrefs, userSettingsSharedPrefs)
    }

    fun provideLocaleInfo(localeRepository: LocaleRepository): LocaleInfo {
        return localeRepository
    }

    fun provideLocaleRepository(settingsSharedPrefs: SharedPreferences): LocaleRepository {
        return LocaleRepository(settingsSharedPrefs)
    }

    fun provideUserAgent(appContext: Context, appConfigProvider: AppConfigProvider): UserAgent {
        return WebViewUserAgent(appContext, appConfigProvider)
    }
}
