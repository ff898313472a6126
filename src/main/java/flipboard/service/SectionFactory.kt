package flipboard.service

import com.flipboard.data.models.ValidSectionLink

/** `Section.FACTORY.fromLink(link)`: the user's section for [sectionLink], made and saved when the user has none. */
fun Section.Companion.fromLink(sectionLink: ValidSectionLink): Section = openSectionLink(sectionLink)
