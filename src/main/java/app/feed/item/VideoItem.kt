/*
 * A sealed video hierarchy. Both subclasses pass the fixed type "video" and their arguments up to
 * VideoItem. VideoItem keeps the author private and exposes only its display name and section
 * link. Only VideoItemRef overrides duration, so a YoutubeItem always reports null. publisherLink
 * is the same author link under a second name.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/** A video: a YouTube video ([YoutubeItem]) or any other one ([VideoItemRef]). */
sealed class VideoItem<T>(
    type: String,
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val description: String?,
    val image: ValidImage?,
    private val author: AuthorCore?,
) : UrlItem<T>(type, core, sourceUrl), LinkedItem {
    /** Length in seconds, when known. */
    open val duration: Int? get() = null

    /**
     * This is null when the item has no author, as well as when the author has no name.
     */
    override val authorDisplayName: String? get() = author?.authorDisplayName
    /**
     * Like the name, this is null whenever author is null.
     */
    override val authorSectionLink: ValidSectionLink? get() = author?.authorSectionLink

    /** The publisher's section, as the video rows show it (the author's link). */
    val publisherLink: ValidSectionLink? get() = authorSectionLink
}

/** A video on youtube.com. */
class YoutubeItem<T>(
    core: ItemCore<T>,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore?,
    sourceUrl: String,
) : VideoItem<T>("video", core, sourceUrl, title, description, image, author)

/** A video the app plays itself, from [videoUrl]. */
class VideoItemRef<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    title: String,
    description: String?,
    image: ValidImage?,
    author: AuthorCore?,
    override val duration: Int?,
    val videoType: String?,
    val videoUrl: String,
) : VideoItem<T>("video", core, sourceUrl, title, description, image, author)
