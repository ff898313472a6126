/*
 * Builds the BugbotApi Retrofit client lazily on the first read of client. It starts from the
 * app's shared OkHttp client and adds an interceptor that stamps identifying headers on each call.
 * The base URL comes from a shared-preference override when one is set, otherwise from a default.
 * Each holder instance has its own lazy, so two holders build two separate clients.
 */
package app.bugreport

import json.JsonMapper
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit

class BugbotClientHolder {

    /**
     * ClientFactory is itself a function, so lazy can call it directly; the default synchronized
     * mode runs it at most once per holder, even when threads race.
     */
    private val clientLazy = lazy(ClientFactory)

    val client: BugbotApi
        get() = clientLazy.value

    companion object

    private object ClientFactory : () -> BugbotApi {

        override fun invoke(): BugbotApi {
            // newBuilder starts from the shared client's settings, and adding the interceptor here
            // leaves the original client unchanged for the rest of the app.
            val httpClient = FlipboardManager.instance.networkManager.httpClient
                .newBuilder().apply {
                    this.interceptors().add(AuthHeaderInterceptor())
                }
                .build()

            return Retrofit.Builder()
                .baseUrl(globalSharedPrefs.getString("pref_key_tracker_base_url_override", null) ?: "https://tracker.example/rest/api/2/")
                .client(httpClient)
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(JsonMapper.mapper()))
                .build()
                .create(BugbotApi::class.java)
        }

        // Adds the JSON accept header plus the current user id and backend host to every request.
        private class AuthHeaderInterceptor : Interceptor {

            /**
             * The values are read on every request rather than when the client is built, so a user
             * switch after creation is reflected in later calls. addHeader appends, so any header
             * with the same name already on the request is kept alongside it.
             */
            override fun intercept(chain: Interceptor.Chain): Response {
                val requestBuilder: Request.Builder = chain.request()
                    .newBuilder()
                    .apply {
                        this.addHeader("Accept", "application/json")
                        this.addHeader("FlUserID", FlipboardManager.instance.currentUser.uid)
                        this.addHeader("FlBackendHost", FlapBaseUrlSettings.effectiveBaseUrl)
                    }

                return chain.proceed(requestBuilder.build())
            }
        }
    }
}
