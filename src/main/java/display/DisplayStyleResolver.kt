/*
 * Null when the item has no render hints or no style in them.
 */
package display

import flipboard.model.FeedItem

/** Names the display style a feed item is shown in, for usage events: its render-hint style, if any. */
object DisplayStyleResolver {
    fun resolve(item: FeedItem): String? = item.itemRenderHints?.style
}
