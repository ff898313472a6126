package app.feed

/**
 * Search result when no keyword matched.
 */
class SearchNoMatch : SearchTarget()
