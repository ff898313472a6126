package app.bugreport

import app.json.JsonMapper
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import ip.h_2
import jp.a_2
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit

/**
 * The API client is created lazily on first access, and once per holder instance.
 */
class BugbotClientHolder {

    private val clientLazy = lazy(ClientFactory)

    val client: BugbotApi
        get() = clientLazy.value

    companion object

    private object ClientFactory : () -> BugbotApi {

        /**
         * Builds on the app's shared HTTP client, so its existing settings carry over, with an
         * extra header interceptor added.
         */
        override fun invoke(): BugbotApi {
            val httpClient = FlipboardManager.instance.networkManager.httpClient
                .newBuilder().apply {
                    this.K().add(AuthHeaderInterceptor())
                }
                .build()

            // The base URL ends in a slash, which Retrofit requires for the relative endpoint
            // paths to resolve.
            return Retrofit.Builder()
                .baseUrl("https://tracker.example/rest/api/2/")
                .g(httpClient)
                .addCallAdapterFactory(h_2.d())
                .addConverterFactory(a_2.g(JsonMapper.mapper()))
                .build()
                .create(BugbotApi::class.java)
        }

        // Adds the JSON accept header plus the current user id and backend host to every request.
        private class AuthHeaderInterceptor : Interceptor {

            /**
             * Values are read on each request, so a user or backend change is reflected without
             * rebuilding the client.
             */
            override fun intercept(chain: Interceptor.Chain): Response {
                val requestBuilder: Request.Builder = chain.request()
                    .newBuilder()
                    .apply {
                        this.a("Accept", "application/json")
                        this.a("FlUserID", FlipboardManager.instance.user.uid)
                        this.a("FlBackendHost", FlapBaseUrlSettings.effectiveBaseUrl)
                    }

                return chain.proceed(requestBuilder.build())
            }
        }
    }
}
