/*
 * Mirrors the server's feed item JSON as mutable properties that Gson fills by field name. The
 * properties are grouped into identity, content URLs, stream-control metadata, permissions,
 * author, images, notifications, related items, rendering and ad data. Every property has an
 * initializer, so the class has a no-argument constructor, and keys missing from the JSON keep the
 * defaults written here rather than Java zero values. Related items are full FeedItem objects, so
 * one item can carry a whole tree of items.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * The fields of a feed item as the server sends them; [FeedItem] adds the app's own state and
 * logic on top.
 */
open class ItemFromServer {
    var type: String? = null
    var subtype: String? = null
    var id: String? = null
    /**
     * The server's numeric hash. It is a plain property, read through getHashCode, and is separate
     * from Any.hashCode().
     */
    var hashCode: Int = 0
    var service: String? = null
    var remoteid: String? = null
    /**
     * A read-only camel-case alias of remoteid; writes go through remoteid.
     */
    val remoteId: String? get() = remoteid
    var feedType: String? = null
    var sectionID: String? = null
    /** The magazine the item was flipped into (its target id), as the server gives it. */
    var magazineTarget: String? = null
    var title: String? = null
    var text: String? = null
    var description: String? = null
    var excerptText: String? = null
    var sourceURL: String? = null
    var sourceAMPURL: String? = null
    var sourceDomain: String? = null
    var videoSiteURL: String? = null
    var h264URL: String? = null
    var videoClipURL: String? = null
    var audioURL: String? = null
    var mimeType: String? = null
    var artist: String? = null
    var postedBy: String? = null
    var imageAttribution: String? = null
    var contentQuality: String? = null
    var language: String? = null
    var groupType: String? = null
    var groupId: String? = null
    var sidebarType: String? = null
    var invite: Invite? = null
    var user: UserMetadata? = null

    // Stream control ("meta" items of updateFeed): end of stream, what to do, and why
    var eos: Boolean = false
    var action: String? = null
    var message: String? = null
    var noItemsText: String? = null
    var neverLoadMore: Boolean = false
    /**
     * Stays -1 when the reply carries no status.
     */
    var noItemStatus: Int = -1
    /**
     * Free-form key-value pairs whose values arrive as whatever types the JSON parser builds, so
     * readers must check each value's type.
     */
    var kvs: Map<String, Any>? = null
    var groups: List<SidebarGroup>? = null
    var profileSectionLink: FeedSectionLink? = null
    /**
     * The key for requesting the next page of the stream; it stays null when the reply gives none.
     */
    var nextPageKey: String? = null
    var impressionValue: String? = null
    var verifiedType: String? = null
    var partnerID: String? = null
    var reasonSimple: Note? = null
    var itemPrice: String? = null
    /**
     * The server's creation time; 0 when absent.
     */
    var dateCreated: Long = 0
    var duration: Int = 0
    /**
     * Width and height start at -1, so an absent size can be told apart from a zero one.
     */
    var width: Int = -1
    var height: Int = -1
    /**
     * nsfw is an Int flag rather than a Boolean, and is 0 when absent.
     */
    var nsfw: Int = 0
    var followers: Int = 0

    /**
     * Maps the JSON key "private" onto this underscored property.
     */
    @SerializedName("private")
    var _private: Boolean = false
    var paywall: Boolean = false
    var hidden: Boolean = false
    var hideTimelineDate: Boolean = false
    var isRetweetText: Boolean = false
    var canRead: Boolean = false
    var canLike: Boolean = false
    var canUnlike: Boolean = false
    var canShare: Boolean = false
    var canShareLink: Boolean = false
    /**
     * This is the only permission flag that defaults to true, so an item may save its image unless
     * the server sends false.
     */
    var canSaveImage: Boolean = true
    var canReply: Boolean = false
    var canFetchCommentary: Boolean = false
    /** Set by the server on the item a single-URL section should open at once. */
    var preselected: Boolean = false

    // Author
    var userid: String? = null
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorDescription: String? = null
    var authorImage: Image? = null

    // Social ids
    var socialActivityId: String? = null
    var flipboardSocialId: String? = null

    // Images
    var image: Image? = null
    var inlineImage: Image? = null
    var albumArtImage: Image? = null
    var posterImage: Image? = null

    // Notification rows (the notifications feed)
    var notificationType: notifications.NotificationType? = null
    var contentTitle: String? = null
    var contentImage: Image? = null
    var grouped: Boolean = false
    var actionURL: String? = null

    // Related items and sections
    var section: FeedSection? = null
    var sectionLinks: List<FeedSectionLink>? = null
    /**
     * Related items arrive as full FeedItem objects, so each of them can nest its own related
     * lists in turn.
     */
    var items: List<FeedItem>? = null
    var crossPosts: List<FeedItem>? = null
    var inlineItems: List<FeedItem>? = null
    var similarItems: List<FeedItem>? = null
    var referredByItems: List<FeedItem>? = null
    /**
     * refersTo, original and originalFlip each link to a single FeedItem rather than a list.
     */
    var refersTo: FeedItem? = null
    var original: FeedItem? = null
    var originalFlip: FeedItem? = null
    var urls: List<String>? = null
    var reason: Note? = null
    var caption: String? = null
    var subtitle: String? = null
    var pinned: Boolean = false
    /** A pinned notification item: laid out on a page of its own rather than alone in a one-item template. */
    var pinnedNotification: Boolean = false
    /** The item asks for a full page of its own. */
    var wantsFullPage: Boolean = false
    /** How prominent the server wants the item laid out, 0 to 1. */
    var prominence: Float = 0f
    /** The site name to show for the item's source, in place of the host of its URL. */
    var hostDisplayName: String? = null
    /** The item's source host is not shown. */
    var hideSourceUrl: Boolean = false
    /** The section's contributors are not listed with the item. */
    var hideContributors: Boolean = false
    /** An album's item count on the server (its items may be fewer). */
    var totalCount: Int = 0
    /** The line shown under a pagebox's title for this item. */
    var subhead: String? = null
    /** The item is paid for (a sponsored magazine tile). */
    var sponsored: Boolean = false

    // Section cover: the story it shows and its image
    var mainItem: FeedItem? = null
    var coverImage: Image? = null

    // Rendering
    var customizer: FeedItemCustomizer? = null
    var groupRenderHints: FeedItemRenderHints? = null

    // Ads
    var VAST: String? = null
    /**
     * VAST keeps its upper-case name so that it matches the JSON key by field name.
     */
    var vastCDNKey: String? = null
    /** The tag of a third-party (Celtra) creative the ad renders. */
    var script: String? = null
    /** Set on content wrapped as an ad: its overflow caret is not shown. */
    var hideCaretIcon: Boolean = false
    /** Ad hints of a flipmag item (its DFP units), used in place of the section's. */
    var adhints: AdHints? = null
    var videoInfo: Ad.VideoInfo? = null
    /**
     * Snake-case names such as cta_text, dfp_unit_id and dfp_ad_sizes match the JSON keys
     * directly, since only the private flag has a SerializedName.
     */
    var cta_text: String? = null
    /** A video ad's text and background colours, as hex strings without '#'. */
    var textColor: String? = null
    var backgroundColor: String? = null
    /** Set by the server on a video that may be preceded by a pre-roll ad. */
    var adPreRollOk: Boolean = false
    /** The AdChoices badge of a native ad: its image and where a tap on it goes. */
    var adChoicesImage: String? = null
    var adChoicesClickUrl: String? = null
    var dfp_unit_id: String? = null
    var dfp_ad_sizes: List<DfpAdSize>? = null
    /**
     * A single DfpAdSize, held separately from the dfp_ad_sizes list.
     */
    var size: DfpAdSize? = null
    var metricValues: AdMetricValues? = null
    var clickValue: String? = null
    /**
     * The URLs to call on a click; null when the ad sends none.
     */
    var clickTrackingUrls: List<String>? = null
    var additionalUsage: Map<String, Any>? = null

    /** Why an item is in a feed: the sections it came from. */
    class Reason {
        /**
         * Holds section links only, while Note carries the same list plus a text.
         */
        var sectionLinks: List<FeedSectionLink>? = null
    }
}
