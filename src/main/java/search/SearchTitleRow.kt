package search

/**
 * [SearchListItem] holding a single line of title text
 */
class SearchTitleRow(val title: String) : SearchListItem(7)
