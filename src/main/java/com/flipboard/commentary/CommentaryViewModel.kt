/*
 * Backs a comment sheet: it keeps one item's comment thread in a StateFlow, loads it from
 * CommentaryRepository, and edits it locally after posts, deletes, blocks and child loads instead
 * of refetching it. init must run first, because it sets the lateinit commentItem and navContext
 * that the repository calls read, and it starts the first refresh. The UI reads commentaryState,
 * postState and the Compose state fields. Dialogs work in two steps: an overflow option stores the
 * target comment and raises a flag, and a later confirm call acts on the stored comment.
 */
package com.flipboard.commentary

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.time.ClipboardHelper
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import app.commentary.CommentItem
import app.commentary.CommentResult
import app.commentary.CommentaryRepository
import app.commentary.CommentaryThread
import app.commentary.FailureReason
import app.commentary.ListItem
import app.commentary.OverflowMenuOption
import app.commentary.OverflowOptionType
import app.commentary.appendThread
import app.commentary.emptyThread
import app.commentary.insertChildren
import app.commentary.insertCommentary
import app.commentary.removeCommentary
import app.commentary.removeMatchingCommentaries
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mentions.MentionsString
import app.R.string as StringIds
import app.settings.UserInfoProvider

/**
 * Login, email verification, author muting, navigation and item-change notices come in as
 * functions, so the model calls them without knowing how they work.
 */
class CommentaryViewModel(
    private val repository: CommentaryRepository,
    private val userRepository: UserInfoProvider,
    private val userImageUrl: () -> String?,
    val userName: () -> String?,
    private val notifyItemChanged: (String, String) -> Unit,
    val openSectionLink: (Context, ValidSectionLink, String?) -> Unit,
    val isLoggedInToService: (String?) -> Boolean,
    val loginService: (Context, String?, String?, (Boolean) -> Unit) -> Unit,
    val showVerifyEmailPrompt: (Context, String, String?, String, String) -> Unit,
    private val muteAuthorFunction: (String?, String?, String) -> Unit
) : ViewModel() {

    /**
     * Reading this or navContext before init throws UninitializedPropertyAccessException.
     */
    lateinit var commentItem: CommentItem
    lateinit var navContext: String

    /**
     * These three hold the comment picked from the overflow menu until its dialog is confirmed;
     * each is cleared when its action finishes.
     */
    private var commentToDelete: Commentary? = null
    private var commentToBlock: Commentary? = null
    private var commentToReport: Commentary? = null

    /**
     * Compose state, so the sheet recomposes whenever one of these changes.
     */
    var isSubmitting by mutableStateOf(false)
    var showDeleteDialog by mutableStateOf(false)
    var showBlockDialog by mutableStateOf(false)
    var showReportDialog by mutableStateOf(false)
    var showToxicWarning by mutableStateOf(false)
    var hasCommentText by mutableStateOf(false)
    var selectedItem by mutableStateOf<ListItem?>(null)

    /**
     * Keeps its last value when a refresh returns no count.
     */
    val totalCommentCount = MutableStateFlow(0)

    val currentUserImageUrl get() = userImageUrl()

    private val commentaryThread =
        MutableStateFlow(emptyThread)
    /**
     * Starts as Success; addComment writes to it only on the path that inserts the new comment.
     */
    private val replyState = MutableStateFlow<CommentResult?>(CommentResult.Success)

    /** The comments as the sheet shows them; one flow for the model's life, so collectors keep it. */
    val commentaryState: Flow<CommentaryState> = commentsThread().map { CommentaryState(it) }

    /** The result of the last post (see replyCommentState). */
    val postState: Flow<CommentResult?> = replyCommentState()

    /**
     * Each call replaces the target item and reloads the thread from empty.
     */
    fun init(commentItem: CommentItem, navContext: String) {
        this.commentItem = commentItem
        this.navContext = navContext

        viewModelScope.launch {
            refreshCommentary()
        }
    }

    /**
     * Each collector gets its own channelFlow that relays every value of commentaryThread,
     * starting with the current one.
     */
    fun commentsThread(): Flow<CommentaryThread> {
        return channelFlow {
            commentaryThread.collect { thread ->
                send(thread)
            }
        }
    }

    fun replyCommentState(): Flow<CommentResult?> =
        channelFlow {
            replyState.collect { result ->
                send(result)
            }
        }

    /**
     * Without a login, this first runs the login flow and, only if login succeeds, calls itself
     * again with shouldForceUpload set to true.
     */
    fun addComment(
        context: Context,
        mentionsString: MentionsString,
        shouldForceUpload: Boolean,
        onAddCommentComplete: () -> Unit
    ) {
        viewModelScope.launch {
            if (!isLoggedInToService(commentItem.service)) {
                loginService(context, commentItem.service, navContext) {
                    if (it) {
                        addComment(context, mentionsString, true, onAddCommentComplete)
                    }
                }
            } else {
                val postResult = addComment(
                    mentionsString = mentionsString,
                    shouldForceUpload = shouldForceUpload
                )

                // Cancelled closes the composer and tells the host the item changed; an
                // unverified-user Failure opens the verify prompt instead; every other result
                // shows the error toast.
                when {
                    postResult is CommentResult.Cancelled -> {
                        onAddCommentComplete.invoke()
                        notifyItemChanged(commentItem.sectionRemoteId, commentItem.itemId)
                    }
                    postResult is CommentResult.Failure && postResult.failureReason == FailureReason.UNVERIFIED_USER -> {
                        showVerifyEmailPrompt(
                            context,
                            commentItem.sectionRemoteId,
                            commentItem.sectionTitle,
                            "comment",
                            navContext
                        )
                    }
                    else -> {
                        Toast.makeText(context, context.getString(StringIds.addCommentError), Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Only a Cancelled result goes on to refresh the count, insert the comment and clear the reply
     * target; every other result returns early and leaves the thread as it was.
     */
    private suspend fun addComment(
        mentionsString: MentionsString,
        shouldForceUpload: Boolean
    ): CommentResult {
        isSubmitting = true
        val result = repository.addComment(
            mentionsString.text,
            mentionsString.mentionLinks,
            (selectedItem as? ListItem.IdentifiedListItem)?.id,
            commentItem.socialId,
            shouldForceUpload
        )
        val comment = result.first
        val commentResult = result.second
        isSubmitting = false
        if (commentResult != CommentResult.Cancelled) {
            if (commentResult is CommentResult.Failure
                && commentResult.failureReason == FailureReason.TOXIC_COMMENT_WARNING) {
                // This flag stays set until the UI clears it.
                showToxicWarning = true
            }
            return commentResult
        }

        updateTotalCommentCount()
        if (comment != null) {
            commentaryThread.value = commentaryThread.value.insertCommentary(comment)
        }
        selectedItem = null

        replyState.value = commentResult
        return commentResult
    }

    /**
     * Reads commentCount from the first activity item. For example, a count of 12 sets
     * totalCommentCount to 12, while a missing activity or an empty item list returns null and
     * leaves the value unchanged.
     */
    private suspend fun updateTotalCommentCount(): Int? {
        val activity = repository.refreshCommentActivity(commentItem.socialId)
        val count = activity?.items?.firstOrNull()?.commentCount
        if (count != null) {
            totalCommentCount.value = count.toInt()
        }
        return count
    }

    private suspend fun refreshCommentary() {
        // Clearing the thread first makes loadMoreSelected treat it as emptyThread and load the
        // first page.
        commentaryThread.value = emptyThread
        val totalCount = updateTotalCommentCount()

        // Magazines and threads with more than 25 comments are loaded page by page
        if (commentItem.isMagazine || totalCount != null && totalCount.toInt() > 25) {
            loadMoreSelected()
        } else {
            commentaryThread.value = repository.refreshCommentaryThread(commentItem.socialId)
        }
    }

    private fun muteComment(comment: Commentary) {
        viewModelScope.launch {
            // Muting happens first; then the whole thread is reloaded so the muted author's
            // comments drop out.
            muteAuthorFunction(comment.authorDisplayName, comment.userId, comment.service)
            refreshCommentary()
        }
    }

    /**
     * The default reads commentToBlock at call time, which lets the dialog's confirm call this
     * with no argument.
     */
    fun blockComment(commentary: Commentary? = commentToBlock) {
        viewModelScope.launch {
            updateTotalCommentCount()
            val commentId = commentary?.userId
            // A missing target or user id only closes the dialog.
            if (commentId == null) {
                commentToBlock = null
                showBlockDialog = false
                return@launch
            }

            val success = repository.block(commentId)
            if (success) {
                val childrenCommentIds = mutableListOf<String>()
                // Drops the blocked user's comments and the replies to them
                commentaryThread.value = commentaryThread.value.removeMatchingCommentaries { commentaryItem ->
                    val currentCommentIsRoot = commentaryItem.userId == commentId
                    if (currentCommentIsRoot) {
                        childrenCommentIds.add(commentaryItem.id ?: "")
                    }
                    currentCommentIsRoot || commentaryItem.isReply && childrenCommentIds.contains(commentaryItem.parentId)
                }
            }
            // The dialog closes even when the block fails, and the thread is left unchanged.
            commentToBlock = null
            showBlockDialog = false
        }
    }

    fun requestDelete(commentaryToDelete: Commentary) {
        commentToDelete = commentaryToDelete
        showDeleteDialog = true
    }

    fun deleteSelectedComment() {
        viewModelScope.launch {
            val deletedComment = commentToDelete ?: return@launch
            // If the delete fails, the dialog stays open and commentToDelete is kept, so the user
            // can try again.
            val success = repository.deleteComment(deletedComment, commentItem.socialId)
            if (success) {
                commentToDelete = null
                showDeleteDialog = false
                updateTotalCommentCount()
                commentaryThread.value = commentaryThread.value.removeCommentary(deletedComment)
            }
        }
    }

    /**
     * Captions get only COPY. Comments the user can delete also get REMOVE, and other users'
     * comments get BLOCK, MUTE and REPORT. Each action acts on the commentary passed to it when
     * tapped, not on the commentary argument.
     */
    fun overflowOptions(
        context: Context,
        isCaption: Boolean,
        commentary: Commentary?
    ): List<OverflowMenuOption> {
        return buildList {
            if (!isCaption && commentary?.canDelete == true) {
                add(OverflowMenuOption(OverflowOptionType.REMOVE) {
                    it?.let(::requestDelete)
                })
            }
            // A null comment, or one with no text, falls back to the flip's caption text; if that
            // is also null, nothing is copied.
            add(OverflowMenuOption(OverflowOptionType.COPY) {
                (it?.text ?: commentItem.flipAttribution?.captionText)?.let { commentText ->
                    ClipboardHelper.copyToClipboard(
                        context,
                        commentText
                    )
                }
            })

            if (!isCaption) {
                commentary?.let { commentaryItem ->
                    if (!isOwnComment(commentaryItem)) {
                        add(
                            OverflowMenuOption(OverflowOptionType.BLOCK) {
                                // A null target is stored as well; blockComment then just closes
                                // the dialog.
                                commentToBlock = it
                                showBlockDialog = true
                            }
                        )
                        add(OverflowMenuOption(OverflowOptionType.MUTE) {
                            it?.let(::muteComment)
                        })
                        add(OverflowMenuOption(OverflowOptionType.REPORT) {
                            commentToReport = it
                            showReportDialog = true
                        })
                    }
                }
            }
        }
    }

    /**
     * A null comment counts as the user's own only when userRepository.userId is also null.
     */
    fun isOwnComment(comment: Commentary?): Boolean {
        return comment?.userId == userRepository.userId
    }

    fun loadChildrenComments(comment: Commentary) {
        viewModelScope.launch {
            val commentList =
                repository.loadCommentaryChildrenComments(comment, commentItem.socialId)
            // The loaded replies are merged under their parent in the current thread, leaving
            // other comments as they were.
            commentaryThread.value = commentaryThread.value.insertChildren(commentList, comment)
        }
    }

    fun loadMoreSelected() {
        viewModelScope.launch {
            val existing = commentaryThread.value
            // A page is fetched only when the thread has a page key or is still empty, so calls
            // after the last page do nothing.
            if (existing.hasPageKey() || existing == emptyThread) {
                val result =
                    repository.loadCommentaryThread(commentItem.socialId, existing.pageKey)
                commentaryThread.value = existing.appendThread(result)
            }
        }
    }

    fun reportSelectedComment() {
        viewModelScope.launch {
            val reportedComment = commentToReport ?: return@launch

            val success = repository.flagComment(commentItem, reportedComment)
            if (success) {
                // Muting and blocking each start their own coroutine, so this returns without
                // waiting for either; the mute then reloads the whole thread.
                muteComment(reportedComment)
                blockComment(reportedComment)

                commentToReport = null
                // If flagging fails, the dialog stays open and commentToReport is kept.
                showReportDialog = false
            }
        }
    }

    fun onTextChanged(updatedText: String) {
        hasCommentText = updatedText.isNotBlank()
        // Typing after a Cancelled result sets replyState back to Success, so postState no longer
        // reports the earlier post.
        if (replyState.value == CommentResult.Cancelled) {
            replyState.value = CommentResult.Success
        }
    }
}
