/*
 * Sealed base type that SearchKeyword extends, so a when over targets can be exhaustive.
 */
package app.feed

sealed class SearchTarget
