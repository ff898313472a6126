/*
 * Wraps a placed MRAID ad as a feed item, taking both the full-page view type and the full-bleed
 * flag from the same ad property, so the two always agree.
 */
package app.feed.holders

import flipboard.service.AdManager2.PlacedAd

class MraidAdItem(adHolder: PlacedAd) :
    AdContentItem<PlacedAd>(adFormat(adHolder), adHolder, isFullBleed(adHolder)) {

    companion object {

        fun adFormat(holder: PlacedAd): ViewType {
            return if (isFullBleed(holder)) {
                ViewType.AD_MRAID_FULL_PAGE
            } else {
                ViewType.AD_MRAID
            }
        }

        fun isFullBleed(holder: PlacedAd): Boolean {
            return holder.ad.item.isMraidFullBleed
        }
    }
}
