/*
 * Describes a request for section input about an item, with the keyboard optionally shown.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

sealed class SectionInputRequest(val showKeyboard: Boolean) {
    class ItemRequest @JvmOverloads constructor(val item: FeedItem, showKeyboard: Boolean = false) : SectionInputRequest(showKeyboard)
}
