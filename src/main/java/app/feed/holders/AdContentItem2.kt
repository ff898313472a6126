/*
 * Wraps a placed ad as a storyboard feed entry that exposes the story the ad refers to and its
 * section's tile image.
 */
package app.feed.holders

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager2

/**
 * An [AdContentItem] for ads in the form of [AdManager2.PlacedAd].
 */
class SponsoredStoryboardAdItem(adHolder: AdManager2.PlacedAd) :
    AdContentItem<AdManager2.PlacedAd>(FeedAdapter.ViewTypes.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder) {

    /**
     * Falls back to the ad's own item when it refers to no other item.
     */
    val feedItem: FeedItem = adHolder.ad.item.refersTo ?: adHolder.ad.item

    val sectionImage: Image? = adHolder.ad.item.section?.tileImage
}
