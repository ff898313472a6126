/*
 * Describes one video home row, which names either a section by its remote id or a subhead group,
 * together with the row's title.
 */
package flipboard.model

/** One row of the video home: a section by its remote id. */
class FlipboardTvContentGroup {
    var remoteId: String? = null
    var title: String? = null
    /** The config subhead group (e.g. "Categories", "Publishers") a row lists instead of a section. */
    var subhead: String? = null
}
