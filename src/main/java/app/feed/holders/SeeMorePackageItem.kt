/*
 * Wraps a FeedItemPage as a SEE_MORE package item that reports itself disabled and always brand
 * safe.
 */
package app.feed.holders

import app.feed.item.FeedItemPage
import flipboard.model.FeedItem

class SeeMorePackageItem(val franchiseItem: FeedItemPage<FeedItem>) : PackageItem(FeedAdapter.ViewTypes.ViewType.SEE_MORE, false, true, true), FlagProvider, BrandSafetyAware {
    override fun isEnabled(): Boolean = false
    override val isBrandSafe = true
}
