package flipboard.service

/** A user-bus event: the user (sections, titles or state) changed. */
class UserRequest2(user: UserManager) : UserHolder(user)
