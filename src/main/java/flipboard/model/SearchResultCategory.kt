/*
 * Groups search results under one category key and title, both of which default to empty strings.
 */
package flipboard.model

/** The results of one kind (topics, magazines, people…) in a search reply. */
class SearchResultCategory {
    @JvmField var category: String = ""
    @JvmField var categoryTitle: String = ""
    @JvmField val moreResult: String? = null
    @JvmField var searchResultItems: List<SearchResultItem> = emptyList()
}
