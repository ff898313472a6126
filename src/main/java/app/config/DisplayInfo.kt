/*
 * Display facts: flip mode string, screen diagonal in inches, device tag.
 */
package app.config

interface DisplayInfo {
    val flipMode: String
    val screenSizeInches: Float
    val deviceTag: String
}
