/*
 * Favorites reply with nullable FeedSection results and opted-out sections read from the JSON key
 * optout. Its version defaults to 0 in the constructor.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import com.google.gson.annotations.SerializedName

class FavoritesResponse(val results: List<FeedSection>?,
                        @SerializedName("optout") val optOut: OptOutsResults?,
                        val version: Int = 0) : FlapObjectResult<Any>()
