/*
 * Translates feed-model objects into the data-layer types the commentary UI consumes.
 * buildCommentaryModel assembles a CommentItem for the launcher's bottom sheet, pairing the item
 * being discussed with the item that carries its flip attribution. feedItemToCommentary and
 * convertCommentary each map one comment-like object to Commentary. Both recurse into
 * referredByItems, so nested referrals come out converted as well.
 */
package app.commentary2

import android.content.Context
import app.commentary.CommentContextItem
import app.commentary.CommentItem
import app.commentary.FlipAttribution
import app.feed.buildAuthorLine
import app.util.nullIfBlank
import com.flipboard.data.models.Commentary
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Converts flipboard.model objects into commentary models.
 */
object CommentaryMapper {
    fun buildCommentaryModel(
        context: Context,
        item: FeedItem,
        section: Section
    ): CommentItem? {
        // For a status item, the context shown is the original item it wraps when one is present;
        // otherwise it is the item itself.
        val rootItem = if (item.isStatus) item.originalItem else null

        val contextAttribution = rootItem ?: item

        // Status items are their own attribution, while others use flipAttributionItem, which may
        // be null; in that case no FlipAttribution is built.
        val attribution = if (item.isStatus) {
            item
        } else {
            item.flipAttributionItem
        }

        // even if the item can be commented on, if the user is read only it cannot be commented on
        // that is to say, comment interactions cannot be performed
        val canInteract = item.canReply && !FlipboardManager.instance.currentUser.isReadOnly

        // A missing id, socialActivityId or service returns null from the whole method before
        // construction, which the launcher treats as nothing to show.
        return CommentItem(
            canInteract,
            item.id ?: return null,
            item.socialActivityId ?: return null,
            item.service ?: return null,
            CommentContextItem(
                title = contextAttribution.strippedTitle?.nullIfBlank(),
                captionText = contextAttribution.text?.nullIfBlank(),
                sectionLinks = contextAttribution.sectionLinks?.mapNotNull { it.toValidSectionLink() },
                attribution = contextAttribution.buildAuthorLine(context)?.nullIfBlank(),
                contextAttribution.availableImage?.largestAvailableUrl,
                isStatus = contextAttribution.isStatus,
                isFlipAttribution = attribution === contextAttribution
            ),
            attribution?.let {
                // A dateCreated of zero or less becomes null. isContextItem compares by reference.
                // For example, a status with no originalItem uses the same object as both
                // attribution and context, so the value is true, whereas a status wrapping an
                // original gives false.
                FlipAttribution(
                    captionText = attribution.text?.nullIfBlank(),
                    sectionLinks = attribution.sectionLinks?.mapNotNull { it.toValidSectionLink() },
                    authorDisplayName = attribution.authorDisplayName,
                    authorAvatarUrl = attribution.authorImage?.largestAvailableUrl,
                    targetMagazineTitle = attribution.magazineSectionLink?.title,
                    dateCreated = attribution.dateCreated.takeIf { it > 0L },
                    contextItemIsStatus = contextAttribution.isStatus,
                    isContextItem = attribution === contextAttribution
                )
            },
            item.getSectionIdToReportWhenFlagged(), // sectionId, sectionTitle, isSectionMagazine
            section.remoteId,
            section.displayTitle,
            section.isMagazine
        )
    }

    /**
     * Extension that maps a FeedItem. Nested referrers are converted with the default arguments,
     * so they are never hidden and never substitute a URL for their text.
     */
    fun FeedItem.feedItemToCommentary(
        isHidden: Boolean = false,
        useUrlAsTextIfStatus: Boolean = false
    ): Commentary {
        // The local shadows the property so the text can be replaced without changing the item.
        var text = text
        if (useUrlAsTextIfStatus) {
            val urls = urls
            // Example: a status with blank text and urls [a, b] yields text a, while a non-status
            // item, or one that already has text, keeps its text.
            if (text.isNullOrBlank() && isStatus && !urls.isNullOrEmpty()) {
                text = urls.first()
            }
        }

        // A null id becomes the empty string, the same as in convertCommentary.
        return Commentary(
            id.orEmpty(),
            type = type,
            text = text,
            dateCreated = dateCreated,
            authorDisplayName = authorDisplayName,
            authorUsername = authorUsername,
            authorImage = authorImage?.toValidImage(),
            referredByItems = referredByItems?.map { it.feedItemToCommentary() },
            userId = userid,
            sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() },
            sourceURL = sourceURL,
            hidden = isHidden
        )
    }

    /**
     * Unlike feedItemToCommentary, this copies authorDescription and takes hidden from the source
     * rather than from a parameter.
     */
    fun convertCommentary(activityComment: flipboard.model.Commentary): Commentary =
        Commentary(
            id = activityComment.id.orEmpty(),
            type = activityComment.type,
            text = activityComment.text,
            dateCreated = activityComment.dateCreated,
            authorDisplayName = activityComment.authorDisplayName,
            authorUsername = activityComment.authorUsername,
            authorDescription = activityComment.authorDescription,
            authorImage = activityComment.authorImage?.toValidImage(),
            referredByItems = activityComment.referredByItems?.map { convertCommentary(it) },
            userId = activityComment.userid,
            sectionLinks = activityComment.sectionLinks?.mapNotNull { it.toValidSectionLink() },
            sourceURL = activityComment.sourceURL,
            hidden = activityComment.hidden
        )

    /** The same as [convertCommentary], under the name the magazine info screen uses. */
    fun toCommentary(activityComment: flipboard.model.Commentary): Commentary = convertCommentary(activityComment)

}
