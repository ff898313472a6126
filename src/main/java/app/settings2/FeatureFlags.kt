/*
 * Reads boolean switches from the app's shared preferences on every call, so a change made
 * elsewhere shows at once; each switch has its own key and default.
 */
package app.settings2

import flipboard.service.AppPreferences

/**
 * Switches of features in the app's own preferences (beside those of [FeatureFlagsFragment]):
 * custom tabs is off until switched on there; pinned items, the magazine info dialog and
 * subscribable topics are on unless switched off.
 */
object FeatureFlags {
    private fun flag(key: String, default: Boolean) = AppPreferences.sharedPreferences.getBoolean(key, default)

    /** Articles open in a custom tab rather than the app's web view. */
    fun isCustomTabsEnabled(): Boolean = flag("pref_key_use_chrome_custom_tabs", false)

    /** Editors of a magazine can pin items to its top. */
    val pinnedItemsEnabled: Boolean
        get() = flag("pref_key_enable_pinned_items", true)

    /** A magazine's title opens its info dialog. */
    fun magazineInfoEnabled(): Boolean = flag("pref_key_enable_magazine_info", true)

    /** A feature switched by one preference key. */
    class Feature(private val key: String) {
        // A Feature counts as on while its key is unset, so only an explicit false turns it off.
        fun isEnabled(): Boolean = flag(key, true)
    }

    /** Topics can be subscribed to from their cover, through its core actions bar. */
    @JvmField
    val FEATURE_SUBSCRIBABLE_TOPICS = Feature("pref_key_enable_subscribable_topics")
}
