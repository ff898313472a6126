/*
 * Locale strings: chosen locale, system language, content-guide locale.
 */
package app.config

interface LocaleInfo {
    val locale: String
    val language: String
    val contentGuideLocale: String
}
