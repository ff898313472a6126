package flipboard.service

/** A user-bus event: the user (sections, titles or state) changed. */
class UserPingRequest(user: UserManager) : UserHolder(user)
