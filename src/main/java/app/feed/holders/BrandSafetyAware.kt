package app.feed.holders

/**
 * Items that track a highlighted flag for brand safety.
 */
interface BrandSafetyAware {
    /** Implementers give one of the two forms; each defaults to the other. */
    val isBrandSafe: Boolean get() = isBrandSafetyOk()
    fun isBrandSafetyOk(): Boolean = isBrandSafe
}
