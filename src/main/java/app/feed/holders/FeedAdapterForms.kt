package app.feed.holders

import flipboard.service.AdManager

/**
 * How many items a package counts for ad pacing: dividers and header markers count none, a
 * package of several items (carousels) counts each of them, any other package counts one.
 */
internal fun sizeOf(item: PackageItem): Int = when (item) {
    is DividerItem -> 0
    is FeedItemsSource -> item.items.size
    is PackageMarker -> 0
    else -> 1
}

/** VAST ads float over the feed when persistent video ads are supported (the same check AdManager loads them by). */
internal fun AdManager.Companion.canFloatVastAds(): Boolean = isDfpPersistentVideoSupported

/** DFP persistent video ads float when the briefing config enables them. */
internal fun AdManager.Companion.canFloatDfpVideoAds(): Boolean = isBriefingDfpPersistentVideoEnabled
