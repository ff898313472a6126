package flipboard.gui.board

/** The same keys under the names the ad loaders and the feed adapter use. */
typealias BrandSafetyTargeting = BrandSafetyTargetingKeys
typealias BrandSafetyResult = BrandSafetyTargetingKeys

data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,
    val firstContentUrl: String? = null,
    val isFirstUrlClean: Boolean? = null
) {
    companion object {
        val WHITESPACE_REGEX = Regex("\\s+")
        /**
         * Strips leading and trailing non-word characters and a trailing 's with either
         * apostrophe, e.g. "(Apple's" becomes "Apple".
         */
        val WORD_CLEANUP_REGEX = Regex("^[^\\w]+|[^\\w]+$|['\u2019]+s$")
    }
}
