/*
 * Adapters that let status and comment cards read Commentary, Section and UserManager members
 * under their own names. One piece of state lives here: a synchronized weak map that
 * feedItemToCommentary fills and canFollow reads. A follow flag is found only through the key that
 * mapping stored, and only while that key is still strongly referenced somewhere.
 */
package flipboard.gui.section.item

import android.content.Context
import app.commentary2.CommentaryMapper
import app.feed.item.MentionEditor
import app.time.ClipboardHelper
import com.flipboard.data.models.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserManager
import mentions.TextWithMentions
import java.util.Collections
import java.util.WeakHashMap

/* The model members the status and comment cards read, under the names they use. */

/** Puts [text] on the clipboard. */
internal fun ClipboardHelper.copyText(context: Context, text: String) = copyToClipboard(context, text)

/** The text of [commentary] with its mentioned users. */
internal fun MentionEditor.Companion.fromCommentary(commentary: Commentary): MentionEditor =
    TextWithMentions.fromCommentary(commentary)

internal val Commentary.isHidden: Boolean get() = hidden

internal val Commentary.authorUserId: String? get() = userId

/** Whether the user may still follow each comment's author, as the mapper was told. */
private val followableAuthors: MutableMap<Commentary, Boolean> = Collections.synchronizedMap(WeakHashMap())

/** Whether the current user can follow the author (null when the card did not say). */
internal val Commentary.canFollow: Boolean? get() = followableAuthors[this]

/**
 * [item] as a comment model; [canFollow] records whether its author can still be followed, and
 * [needFlipTitle] lets a status with no text show its URL.
 */
internal fun CommentaryMapper.feedItemToCommentary(item: FeedItem, canFollow: Boolean? = null, needFlipTitle: Boolean = false): Commentary {
    val commentary = item.feedItemToCommentary(useUrlAsTextIfStatus = needFlipTitle)
    // A null canFollow leaves the map untouched, so canFollow on the result reads null unless an
    // earlier mapping stored the key.
    if (canFollow != null) {
        followableAuthors[commentary] = canFollow
    }
    return commentary
}

internal val Section.sectionMeta: Section.Meta get() = meta

/** Whether likes and flips are shown, and counted globally, for this section's items. */
internal val Section.isSocialEnabled: Boolean get() = FlipboardManager.instance.networkManager.socialEnabled

internal fun UserManager.isMuted(userId: String?): Boolean = isAuthorMuted(userId)
