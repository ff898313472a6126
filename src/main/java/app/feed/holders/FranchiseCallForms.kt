/*
 * Provides thin accessors. header returns the page itself as its ContentItem, and sourceItem
 * returns its legacyItem. Each remaining getter reads one nullable field along the chain from
 * FeedItem to customizer, then customizations, then title or text.
 */
package app.feed.holders

import app.feed.item.ContentItem
import app.feed.item.FeedItemPage
import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

// The getter forms FranchiseCarouselItem reads the franchise header's customizations under: the
// header is the page's own group item, whose source item carries the customizer.

internal val <T> FeedItemPage<T>.header: ContentItem<T> get() = this

/**
 * Typed by the content item's own T, so a FeedItem page yields its FeedItem.
 */
internal val <T> ContentItem<T>.sourceItem: T get() = legacyItem

internal fun FeedItem.getCustomizer(): FeedItemCustomizer? = customizer

internal fun FeedItemCustomizer.getCustomizations(): FeedItemCustomizer.Customizations? = customizations

internal fun FeedItemCustomizer.Customizations.getTitle(): String? = title

internal fun FeedItemCustomizer.Customizations.getText(): String? = text
