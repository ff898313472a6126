/*
 * A mutable selection flag on feed rows, plus a helper that reaches the content items inside a row
 * whether it holds one item or a list of them.
 */
package app.feed.holders

import app.feed.item.ContentItem
import flipboard.model.FeedItem

/**
 * A feed row that can be picked as an ad neighbour: the brand-safety pass marks it selected and
 * reads the content it holds.
 */
interface Selectable {
    var isSelected: Boolean
}

/**
 * Runs [action] on the content of this row: its own item, or the first [followWhen] items of a row
 * that holds several (a carousel).
 */
fun Selectable.visit(followWhen: Int, action: (ContentItem<FeedItem>) -> Unit) {
    // A row of neither kind runs the action on nothing. take stops at the list's end, so a
    // followWhen larger than the list visits every item.
    when (this) {
        is ContentPackageItem<*> -> action(item)
        is FeedItemsSource -> items.take(followWhen).forEach(action)
    }
}
