package flipboard.model

import com.google.gson.annotations.SerializedName

/** A section as an item refers to it (section items, section covers, pickers). */
class FeedSection {
    @JvmField var remoteid: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var service: String? = null
    @JvmField var feedType: String? = null
    @JvmField var socialId: String? = null
    @JvmField var imageURL: String? = null
    @JvmField var tileImage: Image? = null
    @JvmField var followers: Int = 0
    @JvmField var proximityRank: Int = 0

    @SerializedName("private")
    @JvmField var _private: Boolean = false
}
