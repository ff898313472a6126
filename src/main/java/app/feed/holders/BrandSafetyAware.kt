package app.feed.holders

/**
 * Items that track a highlighted flag for brand safety.
 */
interface BrandSafetyAware {
    var isHighlighted: Boolean
}
