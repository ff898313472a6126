/*
 * Frees the native or MRAID objects behind a placed ad, and decides whether brand-safety handling
 * applies to an ad from its format and config flags.
 */
package flipboard.gui.board

import flipboard.gui.MraidAdContainerView
import flipboard.gui.section.item.AdItemView2
import flipboard.gui.section.item.AdTileView
import flipboard.model.Ad
import flipboard.service.AdManager2.PlacedAd
import flipboard.service.FlipboardSettings

internal fun PlacedAd.destroyAdViews() {
    when (val adView = view) {
        is MraidAdContainerView -> adView.pause()
        is AdTileView -> adView.destroyAdView()
        is AdItemView2 -> {
            ad.item?.dfpNativeCustomTemplateAd?.destroy()
            adView.destroyMraidView()
        }
        else -> {
            ad.item?.dfpUnifiedNativeAd?.destroy()
            ad.item?.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}

internal fun Ad.isBrandSafeAd(): Boolean {
    // Returns false for a "no-ad" ad, a DFP mediation ad or an ad without an item; otherwise the
    // item it refers to wins over the item itself.
    val adItem = (item?.refersTo ?: item).takeIf { ad_type != "no-ad" && !isDfpMediationAd } ?: return false
    // The first matching case wins, so a custom-template ad follows its own flag, and any MRAID
    // item is excluded before the full-bleed and size checks.
    val isBrandSafetyEnabled = when {
        adItem.dfpNativeCustomTemplateAd != null -> adItem.isBrandSafetyAd
        adItem.isNativeAdx -> FlipboardSettings.config.useBrandSafetyWithNativeSystemTemplateAds
        adItem.isMraidAd -> false
        adItem.isMraidFullBleed -> FlipboardSettings.config.useBrandSafetyWithFullscreenBannerAds
        is300x250Mraid -> FlipboardSettings.config.useBrandSafetyWith300x250BannerAds
        is300x600Mraid -> FlipboardSettings.config.useBrandSafetyWith300x600BannerAds
        else -> false
    }
    return isBrandSafetyEnabled
}
