package flipboard.service

/** A user-bus event: the user followed or unfollowed [section]. */
class FollowingChanged(user: UserManager, section: Section) : SectionUserRequest(user, section)
