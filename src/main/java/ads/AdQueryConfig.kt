package ads

/**
 * Which ad formats an ad request may ask for: the 300x250 (MREC), 300x600 (skyscraper) and
 * full-screen (1x1) banner sizes and the promoted-collection custom format. Each is still gated by
 * its minimum app version from the remote config.
 */
data class AdQueryConfig(
    val enableMrec: Boolean = true,
    val enableSkyscraper: Boolean = true,
    val enableFullScreenAd: Boolean = true,
    val enablePromotedCollection: Boolean = true,
)

/** The same flags under the name the feed's ad placement uses. */
typealias AdFlags = AdQueryConfig
