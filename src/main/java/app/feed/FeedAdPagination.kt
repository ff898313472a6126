/*
 * Lazily filters feed items through brand-safety checks against the last regular group that comes
 * before them. Items are checked first on their own and then, for a group item, through all of its
 * children. An onEach step records seen items: each ad item becomes the latest ad, and each other
 * item is added to a list of non-ad items. The final filter reads that state, so an ad must be
 * safe next to every non-ad item seen so far, and a non-ad item must be safe next to the latest
 * ad.
 */
package app.feed

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * The state lives in this call, so iterating the returned sequence a second time starts from what
 * the first pass left.
 */
fun Sequence<FeedItem>.paginateFeedItems(precedingGroups: List<Group>): Sequence<FeedItem> {
    val nonAdItems = mutableListOf<FeedItem>()
    var adItem: FeedItem? = null
    // Null when no REGULAR group precedes, and that null is passed into every check.
    val precedingGroup = precedingGroups.lastOrNull { it.pageType === Group.PageType.REGULAR }
    return filter { item ->
        BrandSafetyChecker.isSafeInGroup(item, precedingGroup)
    }.filter { item ->
        if (item.isGroup) {
            // A null child list fails the group, because null == true is false; an empty list
            // passes.
            item.items?.all { BrandSafetyChecker.isSafeWithPrecedingAd(it, precedingGroup) } == true
        } else {
            BrandSafetyChecker.isSafeWithPrecedingAd(item, precedingGroup)
        }
    }.onEach { item ->
        item.adHolder?.brandSafetyKeys
                ?.also { adItem = item }
                ?: run { nonAdItems.add(item) }
    }.filter { itemToPaginate ->
        val precedingAd = itemToPaginate.adHolder
        val precedingAdKeys = precedingAd?.brandSafetyKeys
        when {
            // Ad item: every non-ad item seen so far must be safe next to it.
            precedingAd != null && precedingAdKeys != null -> nonAdItems.all { BrandSafetyChecker.isItemSafe(it, precedingAd.ad, precedingAd.brandSafetyKeys) }

            else -> {
                // Check against the latest ad item seen, if any.
                val firstAdItem = adItem?.flintAd
                // adItem is set in onEach even when that ad is later dropped by this filter, so
                // later items are still checked against it.
                val firstAdKeys = adItem?.adHolder?.brandSafetyKeys
                !(firstAdItem != null && firstAdKeys != null && !BrandSafetyChecker.isItemSafe(itemToPaginate, firstAdItem, firstAdKeys))
            }
        }
    }
}
