/*
 * Converts three source models into the shared ValidSectionLink, copying matching fields and
 * turning images into valid images with toValidImage.
 */
package flipboard.model

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

/**
 * A null remoteid makes the whole result null through the return inside the argument list, and a
 * null type becomes "unknown".
 */
fun FeedItem.toValidSectionLink(): ValidSectionLink? =
        ValidSectionLink(
                remoteId = remoteid ?: return null,
                sectionType = type ?: "unknown",
                sectionFeedType = feedType,
                title = title,
                description = description,
                image = image?.toValidImage(),
                service = service,
                isPrivate = _private
        )

/**
 * Uses the same null and "unknown" rules as the FeedItem converter, and adds the image URL, user
 * details and referring text, with referringTextLoc converted by toList.
 */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? =
        ValidSectionLink(
                remoteId = remoteid ?: return null,
                sectionType = type ?: "unknown",
                sectionFeedType = feedType,
                title = title,
                description = description,
                image = image?.toValidImage(),
                imageURL = imageURL,
                userID = userID,
                username = username,
                service = service,
                isPrivate = _private,
                referringText = referringText,
                referringTextLoc = referringTextLoc?.toList()
        )


/**
 * Never returns null. sectionType is not passed, so ValidSectionLink's default applies, and
 * description and image come from tocSection.
 */
fun Section.toValidSectionLink(): ValidSectionLink =
        ValidSectionLink(
                remoteId = remoteId,
                sectionFeedType = feedType,
                title = displayTitle,
                description = tocSection.description,
                image = tocSection.image?.toValidImage(),
                service = serviceName,
                isPrivate = isPrivate
        )
