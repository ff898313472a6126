/*
 * One process-wide value; @Volatile lets a write on one thread be seen at once by readers on other
 * threads.
 */
package app.bridge

/**
 * The conversion sub id of this install, sent with Flint ad queries (`eids`) so an ad conversion
 * can be matched to it. Null (nothing sent) until attribution gives one.
 */
object ConversionManager {
    @JvmStatic
    @Volatile
    var conversionSubId: String? = null
}
