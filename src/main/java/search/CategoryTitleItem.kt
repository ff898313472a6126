/*
 * Search list row holding a category and a title, type 4.
 */
package search

class CategoryTitleItem(
    val category: String,
    val title: String
) : SearchListItem(4)
