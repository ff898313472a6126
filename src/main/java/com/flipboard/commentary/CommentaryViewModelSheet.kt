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
