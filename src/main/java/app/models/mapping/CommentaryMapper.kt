package app.models.mapping

import com.flipboard.data.models.Commentary
import com.flipboard.networking.flap.response.Item

/**
 * Converts a Flap [Item] (commentary response) to a [Commentary] data class.
 */
fun Item.toCommentary(): Commentary = Commentary(
    id = id,
    authorId = authorId,
    authorName = authorName,
    updatedAt = updatedAt,
    body = body,
    htmlBody = htmlBody,
    action = action,
    authorImage = authorImage?.toValidImage(),
    likesCount = likesCount,
    replies = replies?.map { it.toCommentary() },
    reason = reason,
    sectionLinkItems = sectionLinkItems?.mapNotNull { it.toValidSectionLink() },
    status = status,
    liked = liked,
    canReply = canReply,
    // the sheet shows, checks and mutes a comment by these names
    userId = authorId,
    text = body,
    authorDisplayName = authorName,
)
