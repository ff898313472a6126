/*
 * Holds the blocked words and domains, and builds one cached regex per language from the words on
 * first request. getRegexForLanguage is synchronized, so the shared cache is created and filled
 * under one lock.
 */
package flipboard.model

import java.util.regex.Pattern

/**
 * Words (by language) and domains next to which an ad must not be shown. The words of a language
 * are matched as whole words, ignoring case.
 */
class BrandSafetyKeys {
    var keywords: Map<String, List<String>> = emptyMap()
    var domains: List<String> = emptyList()

    @Transient
    private var patterns: MutableMap<String, Pattern?>? = null

    /** One pattern matching any word of [language], or null when it has none. */
    @Synchronized
    fun getRegexForLanguage(language: String): Pattern? {
        val cache = patterns ?: HashMap<String, Pattern?>().also { patterns = it }
        return cache.getOrPut(language) {
            // Each word is quoted so regex symbols in it match literally; e.g. ["ad", "war"]
            // becomes \b(\Qad\E|\Qwar\E)\b.
            keywords[language]?.takeIf { it.isNotEmpty() }?.let { words ->
                Pattern.compile(words.joinToString("|", "\\b(", ")\\b") { Pattern.quote(it) }, Pattern.CASE_INSENSITIVE)
            }
        }
    }
}
