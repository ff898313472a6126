/*
 * Wraps a placed ad as a feed content item that renders with the AD_SHADOW view type.
 */
package app.feed.holders

import flipboard.service.AdManager2

class AdShadowItem(adHolder: AdManager2.PlacedAd) : AdContentItem<AdManager2.PlacedAd>(FeedAdapter.ViewTypes.ViewType.AD_SHADOW, adHolder)
