/*
 * Stores a followed section and broadcasts title changes on the shared sectionTitleBus. The title
 * setter posts only when the value actually changes, so writing the same title twice posts once.
 * Gson writes fields directly and skips the setter, so parsing a section posts nothing.
 */
package flipboard.model

import app.rx.ValueSubject
import com.google.gson.annotations.SerializedName

/** The sections whose title changed, as they change. */
val sectionTitleBus = ValueSubject<TocSection>()

/** A section as the user's table of contents stores it. */
class TocSection @JvmOverloads constructor(
    remoteid: String? = null,
    var feedType: String? = null,
) {
    // A null constructor id is stored as an empty string.
    var remoteid: String = remoteid.orEmpty()
    var title: String? = null
        set(value) {
            val changed = field != value
            field = value
            // Tells the home titles that a section was renamed.
            if (changed) sectionTitleBus.post(this)
        }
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
    /** The user who shared the link this section was followed from (Branch invite). */
    var fromUserId: String? = null
    var prominenceOverrideType: String? = null
    var rootTopic: TocSection? = null
    var subsections: List<TopicInfo> = emptyList()
    var magazines: List<Magazine> = emptyList()
    /** A board's story order; null when the server sends none. */
    var ranking: BoardRanking? = null
    /** The topics a board leaves out. */
    var excludedSubsections: List<TocSection> = emptyList()

    // Maps the JSON key "private" onto this underscored property.
    @SerializedName("private")
    var _private: Boolean = false
}
