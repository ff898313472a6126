package app.feed.holders

import flipboard.service.AdManager2

/**
 * A constructed native ad (any native ad item other than a promoted magazine).
 */
class NativeAdItem(adHolder: AdManager2.PlacedAd) :
    AdContentItem<AdManager2.PlacedAd>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
