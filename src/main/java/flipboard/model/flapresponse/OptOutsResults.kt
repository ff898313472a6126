/*
 * Wraps opted-out FeedSections, read from the JSON key results and possibly null.
 */
package flipboard.model.flapresponse

import flipboard.model.FeedSection
import com.google.gson.annotations.SerializedName

data class OptOutsResults(@SerializedName("results") val feedSections: List<FeedSection>?)
