package flipboard.service

/**
 * Bundles a section, its root topic id and an optional title with a user.
 */
class SectionTopicRequest(user: UserManager, val section: Section, val rootTopicId: String, val title: String?) : UserHolder(user)
