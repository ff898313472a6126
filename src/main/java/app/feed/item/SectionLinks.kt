/*
 * Both functions scan in list order and return the first link flagged as author or as magazine, or
 * null when none is.
 */
package app.feed.item

import com.flipboard.data.models.ValidSectionLink

fun List<ValidSectionLink>.authorSectionLink(): ValidSectionLink? {
    for (sectionLink in this) {
        if (sectionLink.isAuthor) {
            return sectionLink
        }
    }
    return null
}

fun List<ValidSectionLink>.magazineSectionLink(): ValidSectionLink? {
    for (sectionLink in this) {if (sectionLink.isMagazine) {
            return sectionLink
        }
    }
    return null
}
