/*
 * Maps the two board orderings to their lower-case wire names through Gson's @SerializedName, so
 * the constant names never appear in JSON.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

/**
 * How a board orders its stories; the server takes and returns the lower-case name
 * (updateBoard's ranking parameter, a board's "ranking"). [display] is the label of the internal
 * board settings.
 */
enum class BoardRanking(val display: String) {
    /**
     * Renaming a constant leaves the JSON unchanged; changing this string changes what is sent and
     * parsed.
     */
    @SerializedName("personalized")
    PERSONALIZED("Personalized"),

    @SerializedName("chronological")
    CHRONOLOGICAL("Chronological"),
}
