package flipboard.service

object BriefingClientProvider : () -> FlintApi {
    override fun invoke(): FlintApi {
        val service = FlipboardManager.instance
        val builder = service.networkManager.httpClient.E()
        // Interceptors run in the order added: device headers, briefing parameters, then url
        // tracking.
        builder.J().add(FlintAds.getDeviceHeaderInterceptor())
        builder.J().add(FlintAds.getBriefingInterceptor())
        builder.J().add(FlintAds.getTrackingInterceptor())
        return FlintAds.createClient(builder.b()).e().b(FlintApi::class.java)
    }
}
