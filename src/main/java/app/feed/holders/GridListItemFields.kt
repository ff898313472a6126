/*
 * Both properties forward straight to the wrapped legacy FeedItem, so the grid item holds no copy
 * of either text.
 */
package app.feed.holders

import app.feed.item.GridListItem
import flipboard.model.FeedItem

// The texts ImageItem shows under an image: the item's description, and its excerpt when the
// description is blank.

internal val GridListItem<FeedItem>.description: String? get() = legacyItem.description

internal val GridListItem<FeedItem>.fallbackText: String? get() = legacyItem.strippedExcerptText
