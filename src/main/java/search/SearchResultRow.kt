/*
 * Search list row wrapping a single search result item, type 2.
 */
package search

import flipboard.model.SearchResultItem

class SearchResultRow(val searchResultItem: SearchResultItem) : SearchListItem(2)
