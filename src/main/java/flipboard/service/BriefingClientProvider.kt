/*
 * Builds the briefing Retrofit client; its network interceptors run in the order added, so
 * tracking sees the URL after the device and briefing parameters are appended.
 */
package flipboard.service

object BriefingClientProvider : () -> FlintApi {
    override fun invoke(): FlintApi {
        val service = FlipboardManager.instance
        val builder = service.networkManager.httpClient.newBuilder()
        builder.networkInterceptors().add(FlintAds.getDeviceHeaderInterceptor())
        builder.networkInterceptors().add(FlintAds.getBriefingInterceptor())
        builder.networkInterceptors().add(FlintAds.getTrackingInterceptor())
        return FlintAds.createClient(builder.build()).build().create(FlintApi::class.java)
    }
}
