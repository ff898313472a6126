package flipboard.service

import flipboard.model.FeedItem

/** Section cover items (type "sectionCover"): which ones can be shown. */
object SectionCovers {
    /** A cover is shown only when it has an image: its own cover image, or that of the story it features. */
    fun isValid(item: FeedItem): Boolean =
        (item.coverImage ?: item.mainItem?.availableImage)?.isValid() == true
}
