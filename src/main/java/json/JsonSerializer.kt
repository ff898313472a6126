package json

/** AdHelper's name for the app's JSON mapper. */
typealias JsonSerializer = JsonMapper
