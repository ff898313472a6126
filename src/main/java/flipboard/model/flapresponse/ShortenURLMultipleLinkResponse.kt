package flipboard.model.flapresponse

/** The two short links of an article: straight to it, and to its preview. */
class ShortenURLMultipleLinkResponse(
    val articleDirectLink: String?,
    val articlePreviewLink: String?,
)
