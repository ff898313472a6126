/*
 * Holds the topic fields that pickers show; a TopicInfo is either built empty for parsing or
 * copied from a FeedSection or a TocSection.
 */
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
    /** The server suggests the topic: it starts selected when the board asks for preselected topics. */
    var preselect: Boolean = false
    var isQuasiTopic: Boolean = false
    /** Picked through a Branch deep link rather than in the topic picker. */
    var isFromBranch: Boolean = false
    var subsections: List<TopicInfo> = emptyList()

    constructor()

    /** The topic (or magazine) of a feed section, as the pickers show it. */
    constructor(section: FeedSection) {
        // Copies identity, image, follower count and author name; followersFormatted and
        // customizationType stay unset.
        remoteid = section.remoteid
        title = section.title
        service = section.service
        feedType = section.feedType
        socialId = section.socialId
        tileImage = section.tileImage
        followers = section.followers
        author = section.authorDisplayName
    }

    /** A followed section (topic or magazine) of the user's table of contents, as the pickers show it. */
    constructor(section: TocSection) {
        // TocSection carries no socialId, follower count or author name, so those keep their
        // defaults of null and 0. remoteid arrives as an empty string rather than null when the
        // section had no id.
        remoteid = section.remoteid
        title = section.title
        service = section.service
        feedType = section.feedType
        tileImage = section.image
    }

    /**
     * Matches "topic" exactly; a null feedType does not count as a topic.
     */
    val isTopic: Boolean
        get() = "topic" == feedType
}
