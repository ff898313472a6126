/*
 * Getter-style wrappers that let the video ad view read FeedItem, Note, Image and video-view
 * properties through get-prefixed calls. They also add a pause alias and two bridges: a text size
 * given as a whole number and a bottom-aligned layout call. None holds state; each forwards to a
 * single property or method.
 */
package flipboard.gui.section.item

import android.view.View
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.model.FeedItem
import flipboard.model.Note

// The getter forms the video ad view calls the item's and the video view's properties by.

internal fun FeedItem.getReason(): Note? = reason
internal fun Note.getText(): String? = text
internal fun FeedItem.getCaption(): String? = caption
internal fun FeedItem.getCta_text(): String? = cta_text
/**
 * callToActionText is the ItemViewSupport property over cta_text, so this call and getCta_text
 * return the same value.
 */
internal fun FeedItem.getCallToActionText(): String? = callToActionText
internal fun FeedItem.getTitle(): String? = title
internal fun FeedItem.getDescription(): String? = description
internal fun FeedItem.getVideoInfo(): flipboard.model.Ad.VideoInfo? = videoInfo
internal fun flipboard.model.Image.getMediumURL(): String? = mediumURL

internal fun FLFlippableVideoView.getLoopCount(): Int = loopCount
internal fun FLFlippableVideoView.getTotalWatchedTime(): Long = totalWatchedTime
internal fun FLFlippableVideoView.pausePlayback() = pause()

/** A text size in pixels given as a whole number. */
internal fun FLTextView.setTextSizeCompat(unit: Int, size: Int) = setTextSizeCompat(unit, size.toFloat())

/** The ad views' named form of MarginViewGroup's layoutBottomAligned. */
internal fun MarginViewGroup.Companion.layoutChildFromBottom(child: View?, bottom: Int, leftBound: Int, rightBound: Int, gravity: Int): Int =
    layoutBottomAligned(child, bottom, leftBound, rightBound, gravity)
