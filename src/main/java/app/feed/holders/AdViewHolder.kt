package app.feed.holders

import flipboard.service.AdManager2

/**
 * Package item for VAST video ads.
 */
class AdViewHolder(adHolder: AdManager2.PlacedAd) : AdContentItem<AdManager2.PlacedAd>(ViewType.AD_VAST, adHolder)
