/*
 * Builds the shared networking pieces: an interceptor that rewrites each outgoing request, a JSON
 * converter factory, and an OkHttp client assembled from caller-supplied interceptor lists.
 */
package app.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import app.config.LocaleInfo
import app.config.UserAgent
import app.config.DisplayInfo
import app.config.AppConfigProvider
import app.settings.UserInfoProvider
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Converter
import serialization.getJson

object NetworkModule {
    fun createCommonInterceptor(
        appConfigProvider: AppConfigProvider,
        localeConfigProvider: LocaleInfo,
        displayConfigProvider: DisplayInfo,
        webConfigProvider: UserAgent,
        userInfoProvider: UserInfoProvider
    ): Interceptor = Interceptor { chain ->
        val originUrl = chain.request().url
        val urlBuilder = originUrl.newBuilder()

        // An existing locale is kept, so "?locale=fr" stays "fr" and gains no second locale. The
        // device, udid and ver parameters are appended unconditionally, and flipster=1 only when
        // isFlipster is true.
        if (originUrl.queryParameter("locale") == null) {
            urlBuilder.addQueryParameter("locale", localeConfigProvider.locale)
        }

        urlBuilder.addQueryParameter("device", displayConfigProvider.deviceTag)
        urlBuilder.addQueryParameter("udid", userInfoProvider.udid)

        if (appConfigProvider.isFlipster) {
            urlBuilder.addQueryParameter("flipster", "1")
        }

        urlBuilder.addQueryParameter("ver", appConfigProvider.versionTag)

        val url = urlBuilder.build()
        val requestBuilder = chain.request()
            .newBuilder()
            .url(url)

        // The header is set only when a user agent is present, so a null value leaves the original
        // User-Agent in place.
        webConfigProvider.userAgent?.let { requestBuilder.header("User-Agent", it) }

        chain.proceed(requestBuilder.build())
    }

    /**
     * Returns a converter factory despite the method name, serializing with the shared Json
     * instance under the application/json media type.
     */
    fun createRetrofitBuilder(): Converter.Factory = getJson()
        .asConverterFactory(contentType = "application/json".toMediaType())

    fun createOkHttpClient(
        interceptors: List<Interceptor>,
        networkInterceptors: List<Interceptor>
    ): OkHttpClient = OkHttpClient.Builder().apply {
        // Application interceptors and network interceptors are kept in separate chains, and each
        // list is added in its given order.
        interceptors.let { interceptors().addAll(it) }
        networkInterceptors.let { networkInterceptors().addAll(it) }
    }.build()
}
