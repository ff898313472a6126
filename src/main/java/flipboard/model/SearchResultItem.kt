/*
 * Holds the parsed fields of one search result, with weights for ordering and feed-type constants
 * that callers compare against.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

/** One result of a section search (topic, magazine, profile, story…). */
class SearchResultItem {
    /**
     * Typed Any, so it holds whatever JSON value arrives; Gson turns a number into a Double, so
     * callers must not assume a String.
     */
    @JvmField var remoteid: Any? = null
    @JvmField var feedType: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var imageURL: String? = null
    @JvmField var service: String? = null
    @JvmField var userid: String? = null
    @JvmField var verifiedType: String? = null
    @JvmField var sectionTitle: String? = null
    @JvmField var sourceURL: String? = null
    @JvmField var categoryTitle: String? = null
    @JvmField var categoryList: String? = null
    // Full-text (third-party) results are sorted by these weights, heaviest first.
    @JvmField var categoryListWeight: Double = 0.0
    @JvmField var categoryWeight: Double = 0.0
    @JvmField var isFavicon: Boolean = false
    @JvmField var magazineAuthor: String? = null
    @JvmField var metricsDisplay: String? = null
    @JvmField var enumerated: Boolean = false
    /** How a topic result is customized when picked (as TopicInfo.customizationType). */
    @JvmField var customizationType: String? = null

    /**
     * Maps the JSON key "private" onto this underscored field.
     */
    @SerializedName("private")
    @JvmField var _private: Boolean = false

    companion object {
        /**
         * Constant feedType values; comparing strings against them is exact, so "Topic" would not
         * match FEED_TYPE_TOPIC.
         */
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_MAGAZINE = "magazine"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_STORY = "story"
        const val FEED_TYPE_KEYWORD_SEARCH = "keyword_search"
        const val FEED_TYPE_LOADING = "loading"
    }
}
