/*
 * Creates a new FlipboardInterceptor on each call; FlintAds keeps a single instance through a
 * lazy.
 */
package flipboard.service

object FlipboardInterceptorProvider : () -> FlipboardInterceptor {
    override fun invoke(): FlipboardInterceptor {
        return FlipboardInterceptor()
    }
}
