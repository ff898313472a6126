package flipboard.model

/** A topic (or a board/magazine shown like one) in pickers and boards. */
open class TopicInfo {
    var remoteid: String? = null
    var title: String? = null
    var service: String? = null
    var feedType: String? = null
    var socialId: String? = null
    var author: String? = null
    var tileImage: Image? = null
    var followers: Int = 0
    var followersFormatted: String? = null
    var customizationType: String? = null
    var isSelected: Boolean = false
    var isQuasiTopic: Boolean = false
    /** Picked through a Branch deep link rather than in the topic picker. */
    var isFromBranch: Boolean = false
    var subsections: List<TopicInfo> = emptyList()

    val isTopic: Boolean
        get() = "topic" == feedType
}
