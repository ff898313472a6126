/*
 * Forwards section and feed item image properties under the getter names the source picker calls.
 */
package bag

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section

// The section's and item's images in the call form the source picker uses.
internal fun Section.getTocItem(): FeedItem? = tocItem

internal fun Section.getTopicImage2(): Image? = topicImage

internal fun FeedItem.getAvailableImage(): Image? = availableImage
