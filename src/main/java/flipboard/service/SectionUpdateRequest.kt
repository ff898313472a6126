package flipboard.service

/**
 * Passes a user manager and a section straight to SectionUserRequest, adding nothing.
 */
class SectionUpdateRequest(user: UserManager, section: Section) : SectionUserRequest(user, section)
