package flipboard.service

object FlipboardClientProvider : () -> FlintApi {
    override fun invoke(): FlintApi {
        val service = FlipboardManager.instance
        val builder = service.networkManager.httpClient.E()
        // Interceptors run in the order added: device headers, user parameters, then url tracking.
        builder.J().add(FlintAds.getDeviceHeaderInterceptor())
        builder.J().add(FlintAds.getFlipboardInterceptor())
        builder.J().add(FlintAds.getTrackingInterceptor())
        return FlintAds.createClient(builder.b()).e().b(FlintApi::class.java)
    }
}
