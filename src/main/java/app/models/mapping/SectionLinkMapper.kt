/*
 * Maps a network section link to a ValidSectionLink, copying most fields as they are, defaulting a
 * missing title, converting the image and turning refersTo into a list.
 */
package app.models.mapping

import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.response.SectionLink

/**
 * Converts a Flap [SectionLink] to a [ValidSectionLink].
 * Returns null when the link has no id.
 */
fun SectionLink.toValidSectionLink(): ValidSectionLink? {
    // An absent id drops the whole link, so callers that map lists with mapNotNull skip it.
    val id = this.id
        ?: return null
    val title = this.title ?: "unknown"
    val userNameOfCover = this.userNameOfCover
    val remoteId = this.remoteId
    val service = this.service
    // The image goes through toValidImage, so an image with no usable URL becomes null instead of
    // failing.
    val image = this.image?.toValidImage()
    val description = this.description
    val shortTitle = this.shortTitle
    val edition = this.edition
    val lang = this.lang
    val isPublic = this.isPublic
    val tags = this.tags
    val refersTo = this.refersTo?.toList()

    return ValidSectionLink(
        id = id,
        title = title,
        userNameOfCover = userNameOfCover,
        remoteId = remoteId,
        service = service,
        image = image,
        description = description,
        shortTitle = shortTitle,
        edition = edition,
        lang = lang,
        isPublic = isPublic,
        tags = tags,
        refersTo = refersTo,
    )
}
