/*
 * Sealed base for items with a source URL and optional source title.
 */
package app.feed.item

sealed class UrlItem<T>(type: String, core: ItemCore<T>, val sourceUrl: String, val sourceTitle: String? = null) : ContentItem<T>(type, core)
