/*
 * Comment list row typed LOCAL_COMMENTARY_HEADER, holding a feed item and an optional section.
 */
package app.comments

import flipboard.model.FeedItem
import flipboard.service.Section

internal class LocalCommentaryHeaderItem(val section: Section?,
    val item: FeedItem
) : CommentListItem(CommentaryItemType.LOCAL_COMMENTARY_HEADER)
