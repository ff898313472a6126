package app.feed.item

/**
 * Represents a user mention within text content.
 * Mentions use the format: [⚡{username}⚡]
 *
 * @property username The mentioned user's username
 * @property userId The mentioned user's ID
 * @property userDisplayName The mentioned user's display name
 * @property userAvatarUrl URL to the mentioned user's avatar (if available)
 * @property remoteId The mentioned user's remote ID (if available)
 * @property description The mentioned user's bio/description (if available)
 */
data class Mention(
    val username: String,
    val userId: String,
    val userDisplayName: String,
    val userAvatarUrl: String? = null,
    val remoteId: String? = null,
    val description: String? = null,
) {
    /**
     * Display text in the [⚡{username}⚡] format.
     */
    val displayText: String = "[\u26a1$username\u26a1]"

    /** The display text as it stands in the edited text, where a chip is drawn over it. */
    val token: String get() = displayText
}
