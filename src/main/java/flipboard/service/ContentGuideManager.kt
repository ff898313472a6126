/*
 * Loads the content guide from the static file cache, validates it, and keeps its editions and
 * current edition as process-wide state, emitting each accepted guide to guideUpdates subscribers.
 * It also stores the user's content guide locale and language in shared preferences. There,
 * "use_system_default" removes the stored value, so the getters fall back to the effective locale
 * or the default language. Editions and current edition keep their previous values until a valid
 * guide arrives, and setCurrentEdition can replace the selection at any time.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import json.JsonMapper
import app.bridge.LocaleManager
import rx.ResultValue
import app.rx.ValueSubject
import java.util.Locale

object ContentGuideManager {

    private val guideUpdates = ValueSubject<ContentGuideHolder>()
    private var editions = emptyList<ConfigEdition>()
    private var currentEdition: ConfigEdition? = null

    /**
     * Nothing loads until the returned stream is subscribed; each emitted file is parsed and, if
     * valid, applied through onGuideLoaded, while errors are only logged and still pass
     * downstream.
     */
    @JvmStatic
    fun fetchContentGuide() =
        StaticFileCache.get(StaticFileInfo.CONTENT_GUIDE).load()
            .map { file -> parseGuideFile(file) }
            .doOnNext { onGuideLoaded(it) }
            .doOnError { logParseError(it) }

    /**
     * Only a FileContent whose bytes parse, with non-empty sections and editions, is accepted.
     * Anything else becomes a ResultValue wrapping null, which onGuideLoaded ignores.
     */
    private fun parseGuideFile(file: RefetchableRequest): ResultValue<ConfigContentGuide?> {
        val output = when (file) {
            is FileContent -> {
                val bytes = file.fileBytes
                if (bytes != null) {
                    JsonMapper.fromBytes(bytes, ConfigContentGuide::class.java)?.let {
                        val sections = it.sections
                        val editions = it.editions
                        if (sections != null
                                && sections.isNotEmpty()
                                && editions != null
                                && editions.isNotEmpty()) {
                            it // Return parsed guide
                        } else {
                            null
                        }

                    }
                } else {
                    null
                }
            }
            else -> null
        }
        return ResultValue(output)
    }

    private fun onGuideLoaded(result: ResultValue<ConfigContentGuide?>) {
        val guide = result.value
        if (guide != null) {
            editions = guide.editions
            // Picks the first edition flagged currentEdition, or null when none is flagged. This
            // replaces any earlier choice, including one made through setCurrentEdition.
            currentEdition = guide.editions.firstOrNull { it.currentEdition }
            guideUpdates.emit(ContentGuideHolder(guide))
        }
    }

    private fun logParseError(throwable: Throwable?) {
        StaticFileCache.log.run {
            if (throwable == null) {
                d("[${StaticFileInfo.CONTENT_GUIDE.filename}] Error parsing file")
            } else {
                d("[${StaticFileInfo.CONTENT_GUIDE.filename}] Error parsing file", throwable)
            }
        }
    }

    @JvmStatic
    fun getContentGuideLocale(): String {
        return AppPreferences.sharedPreferences.getString("content_guide_locale", null) ?:
            LocaleManager.getEffectiveLocale()
    }

    @JvmStatic
    fun getContentGuideLanguage(): String {
        return AppPreferences.sharedPreferences.getString("content_guide_language", null) ?:
            Locale.getDefault().language
    }

    @JvmStatic
    fun setContentGuideLocale(value: String) {
        val appPrefs = AppPreferences.sharedPreferences
        val editor = appPrefs.edit()
        if (value == "use_system_default") {
            editor.remove("content_guide_locale")
        } else {
            editor.putString("content_guide_locale", value)
        }
        editor.apply()
    }

    @JvmStatic
    fun setContentGuideLanguage(value: String) {
        val appPrefs = AppPreferences.sharedPreferences
        val editor = appPrefs.edit()
        if (value == "use_system_default") {
            editor.remove("content_guide_language")
        } else {
            editor.putString("content_guide_language", value)
        }
        editor.apply()
    }

    fun getEditions(): List<ConfigEdition> = editions

    @JvmStatic
    fun getGuideUpdates(): ValueSubject<ContentGuideHolder> = guideUpdates

    @JvmStatic
    fun getCurrentEdition(): ConfigEdition? = currentEdition

    @JvmStatic
    fun setCurrentEdition(currentEdition: ConfigEdition?) {
        ContentGuideManager.currentEdition = currentEdition
    }
}
