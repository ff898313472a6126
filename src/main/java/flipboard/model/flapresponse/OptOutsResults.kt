package flipboard.model.flapresponse

import flipboard.model.FeedSection
import md.c_2

/**
 * Maps the "results" key to feedSections; it may be null.
 */
data class OptOutsResults(@c_2("results") val feedSections: List<FeedSection>?)
