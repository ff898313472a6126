package flipboard.service

/**
 * Pairs a user manager with a section and hands both unchanged to SectionUserRequest.
 */
class SectionFetchRequest(user: UserManager, section: Section) : SectionUserRequest(user, section)
