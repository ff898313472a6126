/*
 * A URL item with the fixed type "synthetic-client-unknown-item-type".
 */
package app.feed.item

class UnknownItem<T>(core: ItemCore<T>, sourceUrl: String) : UrlItem<T>("synthetic-client-unknown-item-type", core, sourceUrl)
