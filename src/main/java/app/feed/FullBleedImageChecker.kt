/*
 * Decides whether an item's image may fill its parent edge to edge. NSFW items, a missing image or
 * URL, an image more than 2.5 times smaller than the parent in either dimension, or an aspect
 * ratio too far from the parent's all reject it.
 */
package app.feed

import com.flipboard.data.models.ValidImage
import app.feed.item.ContentItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import kotlin.math.abs

object FullBleedImageChecker {

    fun isFullBleedImage(
        item: ContentItem<FeedItem>,
        image: ValidImage?,
        parentWidth: Int,
        parentHeight: Int
    ): Boolean {
        if (item.legacyItem.nsfw > 0) return false
        if (image == null) return false
        if (image.largestUrl == null) return false
        if (image.originalWidth * 2.5f < parentWidth) return false
        if (image.originalHeight * 2.5f < parentHeight) return false
        if (!(abs(image.aspectRatio - parentWidth.toFloat() / parentHeight.toFloat()) < FlipboardSettings.config.imageMaxFullBleedRatioDifference)) return false
        return true
    }
}
