package flipboard.service

/**
 * Fields are var with defaults, so an instance can start empty and be filled in as an update is
 * processed.
 */
internal data class UpdateResults(
    /**
     * The user's newly discovered revision number
     */
    var discoveredNewRevision: Int = 0,

    /**
     * Did we discover a new user ID?
     */
    var foundNewUserId: Boolean = false
)
