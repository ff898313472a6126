package flipboard.service

/** Raised when the user's state does not allow a change, e.g. a home that already holds the most favourites. */
class FlipboardStateException(message: String? = null) : IllegalStateException(message)
