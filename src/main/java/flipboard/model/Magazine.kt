/*
 * Models a magazine as the server lists it, or as the secondary constructor builds it from a
 * FeedSectionLink. Visibility is stored once, in magazineVisibility, and is read through isPrivate
 * and isMagazineVisible; the setter of isMagazineVisible writes the enum back. author starts as a
 * fresh Author, so both constructors can fill its ids without a null check.
 */
package flipboard.model

import flipboard.service.MagazineVisibility

/** A magazine of a user (own or as contributor), as the server lists it. */
class Magazine() {
    @JvmField var remoteid: String? = null
    @JvmField var magazineTarget: String? = null
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var service: String? = null
    @JvmField var feedType: String? = null
    @JvmField var imageURL: String? = null
    @JvmField var image: Image? = null
    @JvmField var author: Author = Author()
    @JvmField var magazineVisibility: MagazineVisibility = MagazineVisibility.publicMagazine
    @JvmField var magazineCategory: String? = null
    @JvmField var magazineContributorsCanInviteOthers: Boolean = false
    @JvmField var magazineIsDefault: Boolean = false
    @JvmField var magazineDateCreated: Long = 0
    @JvmField var magazineDateLastPosted: Long = 0
    @JvmField var isDummyMagazine: Boolean = false
    /** The link the magazine was made from (a shared link object), if any. */
    @JvmField var link: Map<String, Any>? = null

    val isPrivate: Boolean
        get() = magazineVisibility == MagazineVisibility.privateMagazine

    /** A magazine made from a link to it (e.g. the magazine of a shared comment). */
    constructor(link: FeedSectionLink) : this() {
        // Copies the link's identity and display fields; magazineTarget, visibility and the dates
        // keep their defaults.
        remoteid = link.remoteid
        title = link.title
        description = link.description
        service = link.service
        feedType = link.feedType
        imageURL = link.imageURL
        image = link.image
        author.userid = link.userID
        author.authorUsername = link.username
    }

    /**
     * Setting true maps to public and false to private; the getter returns true only for the
     * public value.
     */
    var isMagazineVisible: Boolean
        get() = magazineVisibility == MagazineVisibility.publicMagazine
        set(value) {
            magazineVisibility = if (value) MagazineVisibility.publicMagazine else MagazineVisibility.privateMagazine
        }
}
