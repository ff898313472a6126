package flipboard.service

import com.flipboard.data.models.ValidSectionLink

/** `Section.FACTORY`: the section-making functions of [Section]'s companion, under the names callers use. */
val Section.Companion.FACTORY: SectionFactory
    get() = SectionFactory

object SectionFactory {
    /** The user's section for [sectionLink], made and saved when the user has none. */
    fun fromLink(sectionLink: ValidSectionLink): Section = Section.openSectionLink(sectionLink)

    fun remoteIdForUsername(username: String): String = Section.usernameRemoteId(username)

    fun remoteIdForUserId(userId: String): String = Section.userRemoteId(userId)
}
