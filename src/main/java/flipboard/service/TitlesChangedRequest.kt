package flipboard.service

/** A user-bus event: the user (sections, titles or state) changed. */
class TitlesChangedRequest @JvmOverloads constructor(
    user: UserManager,
    /** Whether section titles changed (true unless the poster says otherwise), so shown titles must be redrawn. */
    val titlesChanged: Boolean = true,
) : UserHolder(user)
