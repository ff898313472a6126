/*
 * Adapts CommentaryViewModel to the names the comment sheet uses: properties and functions that
 * forward to the model, getter and setter pairs for its dialog flags, and a reply target stored as
 * the model's selected list item. CommentaryState wraps a comment thread so the sheet can read the
 * comment list, paging and reply loading from it. Nothing here holds state of its own; everything
 * reads or writes the model or the thread.
 */
package com.flipboard.commentary

import app.commentary.CommentItem
import kotlinx.coroutines.flow.StateFlow

// The comment sheet's names for members the view model holds under other names.

/** The item's total comment count. */
val CommentaryViewModel.commentCount: StateFlow<Int>
    get() = totalCommentCount

/** Starts the model on [item], opened from [navContext]. */
fun CommentaryViewModel.initialize(item: CommentItem, navContext: String) = init(item, navContext)

/** Where the comments were opened from. */
val CommentaryViewModel.navFrom: String
    get() = navContext

/** What opens the links of the sheet (see openSectionLink). */
val CommentaryViewModel.actionHandler: CommentaryViewModel
    get() = this

/**
 * Each dialog flag pairs a getter here with a setter below that writes the same model field.
 */
val CommentaryViewModel.isBlockUserDialogVisible: Boolean
    get() = showBlockDialog

fun CommentaryViewModel.showBlockUserDialog(visible: Boolean) {
    showBlockDialog = visible
}

val CommentaryViewModel.isDeleteDialogVisible: Boolean
    get() = showDeleteDialog

fun CommentaryViewModel.showDeleteDialog(visible: Boolean) {
    showDeleteDialog = visible
}

val CommentaryViewModel.isReportDialogVisible: Boolean
    get() = showReportDialog

fun CommentaryViewModel.showReportDialog(visible: Boolean) {
    showReportDialog = visible
}

/**
 * Backed by showToxicWarning, the model's flag for the toxic-comment warning.
 */
val CommentaryViewModel.isToxicCommentDialogVisible: Boolean
    get() = showToxicWarning

fun CommentaryViewModel.showToxicCommentDialog(visible: Boolean) {
    showToxicWarning = visible
}

/** Blocks the author of the comment picked for blocking. */
fun CommentaryViewModel.blockUser() = blockComment()

/** Deletes the comment picked for deletion. */
fun CommentaryViewModel.deleteComment() = deleteSelectedComment()

/** Reports the comment picked for reporting. */
fun CommentaryViewModel.reportComment() = reportSelectedComment()

/** Loads the next page of comments. */
fun CommentaryViewModel.loadMoreComments() = loadMoreSelected()

/** The composer's text changed to [text]. */
fun CommentaryViewModel.updateCommentText(text: String) = onTextChanged(text)

/** The comments of the sheet, as the sheet reads them. */
data class CommentaryState(val thread: app.commentary.CommentaryThread) {
    // The comments in thread order, read from the thread on each access.
    val comments: List<com.flipboard.data.models.Commentary>
        get() = thread.thread

    /** True while [comment] has replies not yet loaded, so the sheet offers to open them. */
    fun isExpanded(comment: com.flipboard.data.models.Commentary): Boolean = thread.canLoadChild(comment)

    /** True while the server holds a further page of comments. */
    val hasMoreComments: Boolean
        get() = thread.hasPageKey()
}

/** The state shown before the first comments arrive. */
fun initialCommentaryState() = CommentaryState(app.commentary.CommentaryThread())

/** The result of the last post; Idle is the state before any post. */
object PostState {
    // Idle is CommentResult.Success itself, so comparing with Idle also matches a successful post.
    val Idle: app.commentary.CommentResult = app.commentary.CommentResult.Success
}

/** What the next comment answers: a comment, or the flip attribution (caption) of the item. */
sealed class ReplyTarget(val displayName: String?) {
    /**
     * A comment target carries the id sent with the post; a caption target has none.
     */
    class Comment(val commentId: String, displayName: String?) : ReplyTarget(displayName)
    class FlipAttribution(displayName: String?) : ReplyTarget(displayName)
}

/** The reply target, kept in the model as its selected list item (a comment's id goes with the post). */
val CommentaryViewModel.replyTarget: ReplyTarget?
    get() = when (val selected = selectedItem) {
        is app.commentary.ListItem.IdentifiedListItem -> ReplyTarget.Comment(selected.id, selected.name)
        is app.commentary.ListItem.SimpleListItem -> ReplyTarget.FlipAttribution(selected.name)
        // With nothing selected, there is no reply target.
        null -> null
    }

fun CommentaryViewModel.updateReplyTarget(target: ReplyTarget?) {
    // On a round trip, a null display name is stored as an empty string, so reading it back gives
    // "" and not null.
    selectedItem = when (target) {
        is ReplyTarget.Comment -> app.commentary.ListItem.IdentifiedListItem(target.commentId, target.displayName ?: "")
        is ReplyTarget.FlipAttribution -> app.commentary.ListItem.SimpleListItem(target.displayName ?: "")
        // Clearing the target clears the model's selection.
        null -> null
    }
}

/**
 * Passes the context and comment unchanged to the model's overflowOptions; commentary may be null.
 */
fun CommentaryViewModel.overflowActions(context: android.content.Context, isCaption: Boolean, commentary: com.flipboard.data.models.Commentary?) =
    overflowOptions(context, isCaption, commentary)

/** Opens the replies of [comment]. */
fun CommentaryViewModel.toggleExpanded(comment: com.flipboard.data.models.Commentary) = loadChildrenComments(comment)

/** The composer takes input while no comment is being posted. */
val CommentaryViewModel.composerInput: Boolean
    get() = !isSubmitting

/** The name of the user who posts, shown with the composer's avatar. */
val CommentaryViewModel.composerHint: String?
    get() = userName()

val CommentaryViewModel.composerAvatarUrl: String?
    get() = currentUserImageUrl

/**
 * onComplete is handed to the model's addComment, which decides when to call it.
 */
fun CommentaryViewModel.postComment(
    context: android.content.Context,
    mentionsString: mentions.MentionsString,
    shouldForceUpload: Boolean,
    onComplete: () -> Unit
) = addComment(context, mentionsString, shouldForceUpload, onComplete)
