package json

/** The name some callers use for the app's one JSON reader and writer. */
typealias JsonHelper = JsonMapper
