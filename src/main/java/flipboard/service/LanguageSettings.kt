/*
 * Stores the user's language choices by passing them to ContentGuideManager and LocaleManager.
 */
package flipboard.service

import app.bridge.LocaleManager

/** The user's language choices: content edition language/locale and the app's own language. "use_system_default" follows the device. */
object LanguageSettings {

    @JvmStatic
    fun setContentLanguage(value: String) {
        // The same value sets both the content guide language and its locale.
        ContentGuideManager.setContentGuideLanguage(value)
        ContentGuideManager.setContentGuideLocale(value)
    }

    @JvmStatic
    fun setUiLanguage(value: String) {
        // null clears the override.
        LocaleManager.setLocaleOverride(if (value == "use_system_default") null else value)
    }
}
