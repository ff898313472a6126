/*
 * Builds the Retrofit FlapService. An OkHttp interceptor rewrites each request URL with locale,
 * display, app and user values. The service's client adds two given interceptors and a shared
 * cookie jar to a copy of a given OkHttpClient.
 */
package almevex

import app.config.AppConfigProvider
import app.config.DisplayInfo
import app.config.ServerConfigProvider as FlapConfigProvider
import app.config.LocaleInfo
import app.network.ObjectHolder
import app.settings.UserInfoProvider
import com.slack.eithernet.ApiResultCallAdapterFactory
import com.slack.eithernet.ApiResultConverterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit

class FlapServiceFactory {
    /**
     * There is one jar per factory, so every service this factory creates shares the same stored
     * cookies.
     */
    private val cookieJar = FlapCookieJar()


    fun createRequestInterceptor(appConfigProvider: AppConfigProvider, displayConfigProvider: DisplayInfo, localeProvider: LocaleInfo,
                                 flapConfigProvider: FlapConfigProvider, userInfoProvider: UserInfoProvider) : Interceptor {
        return Interceptor { chain ->
            // Adds the shared query parameters and fills in the {uid} path segment
            var url = chain.request()
                .url
            // A userid already in the query wins: it suppresses the added userid and also fills
            // {uid}.
            val userId = url.queryParameter("userid")
            // One id is made per request and reused in both the jobid query and the tracing
            // header, so the two can be matched.
            val jobId = ClientIdGenerator.generateId()

            var newUrlBuilder = url.newBuilder()

            if (url.queryParameter("lang") == null) {
                newUrlBuilder =  newUrlBuilder.addQueryParameter("lang", localeProvider.language)
            }

            // Rounded to one decimal place; for example, 6.14 becomes "6.1".
            val screenDensity = String.format("%.1f", displayConfigProvider.screenSizeInches)
            // addQueryParameter appends, so these four are added even if the request already
            // carries them, unlike lang and userid.
            newUrlBuilder = newUrlBuilder
                .addQueryParameter("locale_cg", localeProvider.contentGuideLocale)
                .addQueryParameter("screensize", screenDensity)
                .addQueryParameter("variant", displayConfigProvider.deviceTag)
                .addQueryParameter("app", appConfigProvider.appIdentifier)

            if (userId == null) newUrlBuilder = newUrlBuilder.addQueryParameter("userid", userInfoProvider.userId)

            newUrlBuilder =   newUrlBuilder
                .addQueryParameter("jobid", jobId)
                .addQueryParameter("tuuid", userInfoProvider.tuuid)

            // Only a placeholder after the first segment is replaced; every FlapService path
            // starts with v1, so {uid} is never first there.
            if (url.pathSegments.indexOf("{uid}") > 0) {
                val uid = userId ?: userInfoProvider.userId
                newUrlBuilder = newUrlBuilder.setPathSegment(url.pathSegments.indexOf("{uid}"), uid)
            }

            url = newUrlBuilder.build()

            val newRequest = chain
                .request().newBuilder()
                .url(url)

            // The header is added only when server tracing is forced in config, and it joins the
            // session id with this request's jobid.
            if (flapConfigProvider.isServerTracingForced) {
                newRequest.addHeader("jaeger-debug-id", "${userInfoProvider.sessionId}-${jobId}")
            }

            chain.proceed(newRequest.build())
        }
    }


    fun createFlapService(okHttpClient: OkHttpClient, flapConfigProvider: FlapConfigProvider, flapUrlInterceptor: Interceptor,
                          sharedDataInterceptor: Interceptor, converterFactories: Set<@JvmSuppressWildcards Converter.Factory>): FlapService {
        val objectHolder = ObjectHolder

        val apiHost = flapConfigProvider.baseUrl
        // Application interceptors run in list order, so the URL interceptor sees the request
        // before sharedDataInterceptor.
        val customInterceptors : List<Interceptor> = listOf(flapUrlInterceptor, sharedDataInterceptor)


        // Retrofit rejects a base URL without a trailing slash; for example, a base ending in /api
        // becomes /api/, so v1 paths resolve beneath it.
        val url = if (!apiHost.endsWith("/")) "$apiHost/" else apiHost

        val client = okHttpClient.newBuilder()
            .cookieJar(cookieJar)
            .apply { interceptors().addAll(customInterceptors) }
            .build()

        val builder = Retrofit.Builder()
            .client(client)
            .baseUrl(url)

        // ApiResult<T, E> bodies are unwrapped to T first, so the converters below read the JSON.
        builder.addConverterFactory(ApiResultConverterFactory)

        converterFactories.forEach {
            builder.addConverterFactory(it)
        }

        // Lets suspend methods return ApiResult; searchSections returns a Response, which Retrofit
        // handles itself.
        builder.addCallAdapterFactory(ApiResultCallAdapterFactory)

        return builder.build().create(FlapService::class.java)


    }



}
