package flipboard.service

/** A user-bus event: the user (sections, titles or state) changed. */
class TitlesChangedRequest(user: UserManager) : UserHolder(user)
