package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

class AudioItem<T>(
    core: ItemCore<T>,
    private val author: AuthorCore,
    val mediaUrl: String,
    val title: String?,
    val artist: String?,
    val postedBy: String?,
    val description: String?,
    val albumArtImage: ValidImage?,
) : ContentItem<T>(
        type = "audio",
        core = core,
    ),
    LinkedItem {
    /**
     * Author fields are forwarded from AuthorCore on each access, and type is always "audio".
     */
    override val authorDisplayName get() = author.authorDisplayName
    override val authorSectionLink: ValidSectionLink? get() = author.authorSectionLink

    /** The id and type under the names the playback usage event takes. */
    val itemId: String get() = id
    val itemType: String get() = type

    /** The line under the title in the player: the artist. */
    val subtitle: String? get() = artist

    /** The album art, the player's image. */
    val image: ValidImage? get() = albumArtImage
}
