/*
 * Gives Java and Kotlin callers the FLAP base URL from FlapBaseUrlSettings.
 */
package flipboard.service

/** Where the app's backend is: the chosen base URL (production unless overridden in settings). */
object ServerUrls {
    @JvmStatic
    fun getFlapUrl(): String = FlapBaseUrlSettings.effectiveBaseUrl
}
