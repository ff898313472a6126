package flipboard.service

/**
 * A cacheable static file fetched from the server.
 */
enum class StaticFileInfo(
    val filename: String,
    val bundledAssetPath: String?,
    val extraParams: Map<String, Any>
) {
    /**
     * Has no bundled asset, so it relies on the network or a prior download.
     */
    CONTENT_GUIDE(
        "contentGuide.json",
        null,
        mapOf("tv" to 1)
    )
}
