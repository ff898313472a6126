/*
 * Feed item for an ad slot that carries layout flags and the placed ad it wraps, and mirrors its
 * adDrift value onto that wrapped ad.
 */
package app.feed.holders

import flipboard.service.AdManager2

/**
 * Ad PackageItem holding general info about the ad (for layout) and the PlacedAd wrapper
 */
abstract class AdContentItem<out T : AdManager2.PlacedAd>(viewType: FeedAdapter.ViewTypes.ViewType,
                                               val adHolder: T,
                                               isFullPage: Boolean = false,
                                               allowShowTopDivider: Boolean = true,
                                               allowShowBottomDivider: Boolean = true) :
        PackageItem(viewType, isFullPage, allowShowTopDivider, allowShowBottomDivider) {
    /**
     * Each set writes to adHolder.ad first, so the two values match as long as writes go through
     * here.
     */
    var adDrift: Int = 0
        set(value) {
            adHolder.ad.adDrift = value
            field = value
        }
}
