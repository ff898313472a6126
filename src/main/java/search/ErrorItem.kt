/*
 * Search list row with no fields of its own, type 6.
 */
package search

class ErrorItem : SearchListItem(6)
