package app.feed.section

import app.feed.item.VideoItem
import com.flipboard.data.models.ValidSectionLink

/** The video's publisher: the section its source links to (its title and logo). */
internal val <T> VideoItem<T>.publisher: ValidSectionLink? get() = sectionLink

/** Opens the TV table of contents (the start form of [flipboard.tv.FlipboardTvTocActivity.Companion.launch]). */
internal fun flipboard.tv.FlipboardTvTocActivity.Companion.start(context: android.content.Context, navFrom: String) =
    launch(context, navFrom)
