/*
 * Search list header row with a title and separator flag, type 5.
 */
package search

class HeaderItem(val title: String, val showSeparator: Boolean) : SearchListItem(5)
