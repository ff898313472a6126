/*
 * A link from an item to a section: public fields plus type checks that compare the type string
 * exactly.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

/** A link from an item to a section (author, topic, magazine, "more stories"…). */
class FeedSectionLink {
    @JvmField var remoteid: String? = null
    @JvmField var type: String? = null
    @JvmField var linkType: String? = null
    @JvmField var feedType: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var service: String? = null
    @JvmField var sourceURL: String? = null
    @JvmField var image: Image? = null
    @JvmField var imageURL: String? = null
    @JvmField var userID: String? = null
    @JvmField var username: String? = null
    @JvmField var verifiedType: String? = null
    @JvmField var topicTag: String = ""
    @JvmField var referringText: String? = null
    /** A one-line summary of the linked author or section. */
    @JvmField var shortSummary: String? = null
    /** The line under the title; "magazineFollowerCount" marks the followers list's count row. */
    @JvmField var subhead: String? = null
    @JvmField var referringTextLoc: List<String>? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorDisplayName: String? = null
    @JvmField var isFollowingAuthor: Boolean = false
    /**
     * False by default here, unlike FeedSection.canAddToFlipboard, which defaults to true.
     */
    @JvmField var canAddToFlipboard: Boolean = false

    /**
     * Maps the JSON key "private", which can't be a plain field name, onto _private.
     */
    @SerializedName("private")
    @JvmField var _private: Boolean = false

    /**
     * An exact, case-sensitive match, so a null type never matches.
     */
    fun isType(type: String): Boolean = this.type == type

    /** The link leads to the item's author. */
    fun isAuthor(): Boolean = isType("author")
}
