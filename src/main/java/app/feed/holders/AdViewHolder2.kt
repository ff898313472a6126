/*
 * Marks an ad slot that holds no ad, as a feed item drawn without a top or bottom divider.
 */
package app.feed.holders

import app.feed.holders.FeedAdapter.ViewTypes.ViewType
import flipboard.service.AdManager2

class NoAdItem(adHolder: AdManager2.PlacedAd) :
    AdContentItem<AdManager2.PlacedAd>(ViewType.AD_NO_AD,  adHolder,
        allowShowTopDivider = false,
        allowShowBottomDivider = false
    ) {
}
