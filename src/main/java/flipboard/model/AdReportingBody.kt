package flipboard.model

/**
 * What a user's ad report says about the ad: its text, advertiser, mediation adapter, image and
 * the ids that identify it on the ad servers. Sent to the FLAP flagAd call inside [wrapper] and
 * uploaded as metadata.json with the screenshot.
 */
data class AdReportingBody(
        val title: String? = null,
        val body: String? = null,
        val advertiserName: String? = null,
        val mediationAdapter: String? = null,
        val adImages: String? = null,
        val clickValue: String? = null,
        val impressionValue: String? = null,
        val flintAdId: String? = null,
        val orderId: String? = null,
        val placementId: String? = null
) {
    /** The request body of FlipboardApi.flagAd. */
    val wrapper: AdReportingBodyFlapWrapper
        get() = AdReportingBodyFlapWrapper(this)
}

/** FLAP takes the report under one "adInfo" key of the request body. */
class AdReportingBodyFlapWrapper(@JvmField val adInfo: AdReportingBody)
