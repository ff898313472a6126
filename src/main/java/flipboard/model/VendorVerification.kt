package flipboard.model

/** An Open Measurement verification script an ad asks for. */
class VendorVerification(
    val apiFramework: String? = null,
    val url: String? = null,
    val vendorKey: String? = null,
    val verificationParameters: String? = null,
)
