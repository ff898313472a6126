/*
 * Search list row wrapping a single search result item, type 1.
 */
package search

import flipboard.model.SearchResultItem

class TopResultItem(val searchResultItem: SearchResultItem) : SearchListItem(1)
