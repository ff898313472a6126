package flipboard.service

/** A user-bus event about one section of the user. */
open class SectionUserRequest(user: UserManager, val section: Section) : UserHolder(user)
