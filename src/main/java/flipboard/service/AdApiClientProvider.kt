/*
 * Builds the ad API Retrofit client from the shared HTTP client, adding no interceptors, and uses
 * the base URL preference override when one is set.
 */
package flipboard.service

object AdApiClientProvider : () -> FlintApi {
    override fun invoke(): FlintApi {
        val service = FlipboardManager.instance
        val builder = service.networkManager.httpClient.newBuilder()
        return FlintAds.createClient(builder.build(), globalSharedPrefs.getString("pref_key_adapi_base_url_override", null) ?: "https://adapi.newsapp.example/").build().create(FlintApi::class.java)
    }
}
