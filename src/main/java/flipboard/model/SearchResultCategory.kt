package flipboard.model

/** The results of one kind (topics, magazines, people…) in a search reply. */
class SearchResultCategory {
    @JvmField var category: String? = null
    @JvmField var categoryTitle: String? = null
    @JvmField var moreResult: String? = null
    @JvmField var searchResultItems: List<SearchResultItem> = emptyList()
}
