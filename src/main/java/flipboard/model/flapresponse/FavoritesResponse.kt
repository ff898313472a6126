package flipboard.model.flapresponse

import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import md.c_2

/**
 * optOut maps from the "optout" key; version is 0 when absent.
 */
class FavoritesResponse(val results: List<FeedSection>?,
                        @c_2("optout") val optOut: OptOutsResults?,
                        val version: Int = 0) : FlapObjectResult<Any>()
