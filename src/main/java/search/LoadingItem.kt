/*
 * Search list row with no fields of its own, type 8.
 */
package search

class LoadingItem : SearchListItem(8)
