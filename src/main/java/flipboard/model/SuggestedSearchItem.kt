/*
 * Holds one suggestion row's text, whether it is a header, and its source as TYPE_RECENT (0) or
 * TYPE_TRENDING (1).
 */
package flipboard.model

/**
 * One row of the search suggestions list: a section header ([isHeaderTitle]) or a query, from the
 * user's recent searches or from the trending searches ([type]).
 */
class SuggestedSearchItem(
    val itemText: String,
    val isHeaderTitle: Boolean,
    val type: Int
) {
    companion object {
        const val TYPE_RECENT = 0
        const val TYPE_TRENDING = 1
    }
}
