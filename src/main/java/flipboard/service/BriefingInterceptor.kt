/*
 * Appends briefing identity query parameters to each request: an installed flag, a fixed ver, and
 * the user_id type, plus user_id and app_version only when their providers exist and return
 * non-null.
 */
package flipboard.service

import okhttp3.Response
import okhttp3.Interceptor

class BriefingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().url.newBuilder()
        builder.addQueryParameter("isFlipboardInstalled", "true")
        // A null provider or a null result leaves the parameter out.
        FlintAds.userIdProvider?.let {
            it()?.let {
                builder.addQueryParameter("user_id", it)
            }
        }
        builder.addQueryParameter("ver", "0.73")
        FlintAds.appVersionProvider?.let {
            it()?.let {
                builder.addQueryParameter("app_version", it)
            }
        }
        builder.addQueryParameter("user_id_type", "flipboard_briefing_access_token")
        val url = builder.build()
        val requestBuilder = chain.request().newBuilder().url(url)
        return chain.proceed(requestBuilder.build())
    }
}
