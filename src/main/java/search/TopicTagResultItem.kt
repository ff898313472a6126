package search

import flipboard.model.SearchResultItem

/**
 * [SearchListItem] holding a single [SearchResultItem]
 */
class TopicTagResultItem(val searchResultItem: SearchResultItem) : SearchListItem(0)
