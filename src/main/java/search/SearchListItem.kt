package search

// Base of the rows shown in the search list; type tells the kind of row.
sealed class SearchListItem(val type: Int)
