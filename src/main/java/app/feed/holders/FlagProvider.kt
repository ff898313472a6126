package app.feed.holders

/**
 * Provides enabling / disabling functionality of a flag
 */
interface FlagProvider {

    /**
     * @return true when the flag is enabled, otherwise false
     */
    fun isEnabled(): Boolean
}
