package flipboard.model

import com.google.gson.annotations.SerializedName

/** A section as the user's table of contents stores it. */
class TocSection @JvmOverloads constructor(
    remoteid: String? = null,
    var feedType: String? = null,
) {
    var remoteid: String = remoteid.orEmpty()
    var title: String? = null
    var sectionTitle: String? = null
    var description: String? = null
    var service: String? = null
    var userid: String? = null
    var boardId: String? = null
    var imageUrl: String? = null
    var image: Image? = null
    var version: Int = 0
    var isBlockingAuthor: Boolean = false
    var isFollowingAuthor: Boolean = false
    var isTodayFeed: Boolean = false
    var fromInvite: Boolean = false
    var prominenceOverrideType: String? = null
    var rootTopic: TocSection? = null
    var subsections: List<TocSection> = emptyList()
    var magazines: List<Magazine> = emptyList()

    @SerializedName("private")
    var _private: Boolean = false
}
