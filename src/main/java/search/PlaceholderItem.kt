/*
 * Search list row with no fields of its own, type 10.
 */
package search

class PlaceholderItem : SearchListItem(10)
