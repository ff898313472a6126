package app.feed

/** The engagement base: DefaultEngagement takes its behaviour as is. */
open class BaseEngagement
