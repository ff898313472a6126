package flipboard.gui.board

import flipboard.model.Ad
import flipboard.service.AdManager2.PlacedAd

/** Brand-safety checks for ads placed in the feed. */
object BrandSafety {
    /** Whether the ad may only be placed next to brand-safe items (see [Ad.isBrandSafeAd]). */
    fun isBrandSafeAd(ad: Ad): Boolean = ad.isBrandSafeAd()

    /** An ad taken out of the feed frees the views it holds. */
    fun onAdDropped(adHolder: PlacedAd) = adHolder.destroyAdViews()
}
