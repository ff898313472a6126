/*
 * Appends the current user's uid as user_id and the client user agent as ver to each request
 * before passing it on.
 */
package flipboard.service

import okhttp3.Response
import okhttp3.Interceptor

class FlipboardInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().url.newBuilder()
        val service = FlipboardManager.instance
        // Read on every request, so a change of user applies from the next call.
        builder.addQueryParameter("user_id", service.currentUser.uid)
        builder.addQueryParameter("ver", service.flapClient.userAgent)
        val url = builder.build()
        val requestBuilder = chain.request().newBuilder().url(url)
        return chain.proceed(requestBuilder.build())
    }
}
