package flipboard.service

/** A user-bus event: one section of the user changed. */
class SectionRequest(user: UserManager, section: Section) : SectionUserRequest(user, section)
