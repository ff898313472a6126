/*
 * Holds a section reference as sent by the server: identity and display fields first, then
 * metadata that comes with a feed. Every field is a public Java field through @JvmField and is
 * optional, left null, false or 0 when absent. The exceptions are canAddToFlipboard, canShare and
 * isMember, which default to true.
 */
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

    /**
     * Maps the JSON key "private", which can't be a plain field name, onto _private.
     */
    @SerializedName("private")
    @JvmField var _private: Boolean = false

    // Section metadata sent with a feed (FeedUpdater copies it into Section.meta)
    @JvmField var mastheadLogoLight: Image? = null
    @JvmField var mastheadLogoDark: Image? = null
    @JvmField var enumerated: Boolean = false
    @JvmField var brick: Image? = null
    @JvmField var magazineContributorsCanInviteOthers: Boolean = false
    @JvmField var contentService: String? = null
    @JvmField var partnerId: String? = null
    @JvmField var campaignTarget: String? = null
    @JvmField var authorDisplayName: String? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorImage: Image? = null
    @JvmField var authorDescription: String? = null
    @JvmField var verifiedType: String? = null
    @JvmField var magazineTarget: String? = null
    @JvmField var magazineVisibility: String? = null
    @JvmField var magazineBellNotificationsEnabled: Boolean = false
    /**
     * These three default to true, so a reply that omits them allows the action; only an explicit
     * false turns it off.
     */
    @JvmField var canAddToFlipboard: Boolean = true
    @JvmField var canShare: Boolean = true
    @JvmField var isMember: Boolean = true
    @JvmField var joinTarget: String? = null
    @JvmField var reason: Note? = null
    @JvmField var reasonSimple: Note? = null
    @JvmField var sponsoredAuthor: Author? = null
    @JvmField var adhints: AdHints? = null
    @JvmField var sourceURL: String? = null
    @JvmField var videoIcon: Boolean = false
    @JvmField var noContentDisplayStyle: String? = null
    @JvmField var inviteMessage: String? = null
    @JvmField var isBlockingAuthor: Boolean = false
    /**
     * A plain string, unlike tileImage, brick and the masthead logos, which are Image objects.
     */
    @JvmField var image: String? = null
    @JvmField var userid: String? = null
}
