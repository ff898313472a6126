/*
 * A free-text keyword as one kind of search target.
 */
package app.feed

class SearchKeyword(val keyword: String) : SearchTarget()
