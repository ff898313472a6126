package flipboard.model.flapresponse

import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult

/**
 * The answer to addCarouselFavorites: the favourites after the add and their new version.
 */
class AddFavoritesResponse(val results: List<FeedSection>?, val version: Int = 0) : FlapObjectResult<Any>()
