/*
 * Holds the ad units a section may show, starting as an empty list.
 */
package flipboard.model

/** Which ad units a section may show (e.g. a DFP unit). */
class AdHints {
    var units: List<AdUnit> = emptyList()
}
