/*
 * Holds two flags for the search more topics experiment, which ExperimentsManager sets through the
 * setters when a server group is applied. The readers return these flags except on internal
 * builds, where a stored preference takes over.
 */
package app.experiments

import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager as AppManager

// Flags for the search more topics experiment; internal builds can override them with a preference
object SearchMoreTopicsOverride {
    /** The callers' name for this object: `SearchMoreTopicsOverride.instance.isMoreTopicsAltEnabled()`. */
    val instance: SearchMoreTopicsOverride get() = this
    private var moreTopicsFlag = false
    private var moreTopicsAltFlag = false
    fun isMoreTopicsEnabled(): Boolean {
        if (AppManager.instance.isInternalBuild) {
            val moreTopicsOverride = AppPreferences.sharedPreferences.getString("pref_key_search_more_topics_override", "0")
            // The value "3" enables only the main flag, "4" only the alt flag, and "5" both. Any
            // other value except "0", such as "1", turns both off without consulting the stored
            // flags.
            if (moreTopicsOverride != "0") {
                return moreTopicsOverride == "3" || moreTopicsOverride == "5"
            }
        }
        return moreTopicsFlag
    }

    fun isMoreTopicsAltEnabled(): Boolean {
        if (AppManager.instance.isInternalBuild) {
            val moreTopicsOverride = AppPreferences.sharedPreferences.getString("pref_key_search_more_topics_override", "0")
            if (moreTopicsOverride != "0") {
                return moreTopicsOverride == "4" || moreTopicsOverride == "5"
            }
        }
        return moreTopicsAltFlag
    }

    fun setMoreTopicsFlag(moreTopics: Boolean) {
        moreTopicsFlag = moreTopics
    }

    fun setMoreTopicsAltFlag(moreTopics: Boolean) {
        moreTopicsAltFlag = moreTopics
    }
}
