package flipboard.service

object AdApiClientProvider : () -> FlintApi {
    override fun invoke(): FlintApi {
        val service = FlipboardManager.instance
        val builder = service.networkManager.httpClient.E()
        // Uses the shared http client without extra interceptors, against a fixed base url.
        return FlintAds.createClient(builder.b(), "https://adapi.newsapp.example/").e().b(FlintApi::class.java)
    }
}
