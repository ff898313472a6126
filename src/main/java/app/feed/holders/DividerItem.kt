/*
 * A plain divider entry whose brand-safety answer is fixed at construction and defaults to false.
 */
package app.feed.holders

/**
 * A simple divider item.
 */
class DividerItem(private var brandSafetyOk: Boolean = false) : PackageItem(
    FeedAdapter.ViewTypes.ViewType.DIVIDER,
    false, false, false
), BrandSafetyAware {

    override fun isBrandSafetyOk(): Boolean = brandSafetyOk
}
