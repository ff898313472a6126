/*
 * Creates a new BriefingInterceptor on each call; FlintAds keeps a single instance through a lazy.
 */
package flipboard.service

object BriefingInterceptorProvider : () -> BriefingInterceptor {
    override fun invoke(): BriefingInterceptor {
        return BriefingInterceptor()
    }
}
