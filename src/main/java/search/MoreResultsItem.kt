/*
 * Row with category, titles and social flag; service optional; type 3.
 */
package search

class MoreResultsItem(
    val category: String,
    val title: String,
    val moreResult: String,
    val isSocialResult: Boolean,
    val service: String? = null
) : SearchListItem(3)
