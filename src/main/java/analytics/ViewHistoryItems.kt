package analytics

import app.feed.item.ContentItem
import app.feed.item.UrlItem

/** The address an item points at; only items with a URL have one. */
val ContentItem<*>.sourceURL: String?
    get() = (this as? UrlItem<*>)?.sourceUrl
