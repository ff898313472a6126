package flipboard.service

object AdApiClientProvider : () -> FlintApi {
    override fun invoke(): FlintApi {
        val service = FlipboardManager.instance
        val builder = service.networkManager.httpClient.newBuilder()
        // Uses the shared http client without extra interceptors, against a fixed base url.
        return FlintAds.createClient(builder.build(), "https://adapi.newsapp.example/").build().create(FlintApi::class.java)
    }
}
