/*
 * Derives an HTTP client from the shared one that adds a 10 MiB disk cache in the app-private
 * brand-safety-cache directory.
 */
package flipboard.service

import android.content.Context.MODE_PRIVATE
import okhttp3.Cache
import okhttp3.OkHttpClient

object BrandSafetyClientProvider : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        val service = FlipboardManager.instance
        val builder = service.networkManager.httpClient.newBuilder()
        builder.cache(Cache(service.context.getDir("brand-safety-cache", MODE_PRIVATE), (10 * 1024 * 1024).toLong()))
        return builder.build()
    }
}
