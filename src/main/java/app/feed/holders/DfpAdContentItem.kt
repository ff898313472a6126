package app.feed.holders

import flipboard.service.AdManager2

/**
 * An [AdContentItem] for DFP ads in the form of [AdManager2.PlacedAd].
 */
class DfpAdContentItem(adHolder: AdManager2.PlacedAd) :
    AdContentItem<AdManager2.PlacedAd>(FeedAdapter.ViewTypes.ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
