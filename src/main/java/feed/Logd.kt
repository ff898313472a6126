package feed

import app.feed.Logger

/** Debug line on the main logger. */
fun logd(message: String) = Logger.main.d(message)
