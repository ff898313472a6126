package model

/** A profile offered as an @mention while a comment is written (one profile search result). */
data class Mention(
    val username: String,
    val displayName: String,
    val avatarUrl: String,
    val mentionValue: String?,
    val followed: Boolean,
    val network: String?,
) {
    /** The key of the suggestion in lists: the value the mention links to, else the username. */
    val id: String
        get() = mentionValue ?: username
}
