/*
 * Wraps the FlapService comment calls for one content item in suspend functions that each switch
 * to Dispatchers.IO and turn the FlapResult into a Boolean, a nullable result, a list or a
 * CommentaryThread. Thread loads go through fetchComments or fetchCommentary and then
 * toCommentaryThread, which maps raw items to Commentary and drops muted and rejected ones using
 * the injected muted-author supplier. Most calls rethrow network and unknown failures, while HTTP
 * and API failures come back as false, null or empty results. addComment never throws on a failed
 * post.
 */
package app.commentary

import com.slack.eithernet.ApiResult as FlapResult
import app.models.mapping.toCommentary
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.CommentaryResultItem
import kotlinx.serialization.json.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.FlapConfig
import almevex.FlapService

class CommentaryRepository(
    private val flapService: FlapService,
    private val getMutedAuthorsFunction: () -> List<String>,
) {
    companion object {}

    /**
     * Blocks one user by wrapping the id in a one-element list for blockUsers. True means success,
     * false means an HTTP or API failure, and network or unknown failures are thrown to the
     * caller.
     */
    suspend fun block(userid: String) : Boolean {
       return withContext(context = Dispatchers.IO) {
            when (val apiResponseStatus = flapService.blockUsers(listOf(userid), FlapConfig.serviceName())) {
                is FlapResult.Failure -> {
                    apiResponseStatus.error?.let { throw it }
                    false
                }

                is FlapResult.Success -> {
                    apiResponseStatus.value
                    true
                }
            }
        }
    }

    /**
     * Removes the reply with the commentary's commentId under socialId, with the same true, false
     * or throw outcomes as block.
     */
    suspend fun deleteComment(commentary: Commentary, socialId: String) : Boolean {
        return withContext(context = Dispatchers.IO) {
            when (val apiResponseStatus = flapService.removeReply(socialId, commentary.commentId)) {
                is FlapResult.Failure -> {
                    apiResponseStatus.error?.let { throw it }
                    false
                }

                is FlapResult.Success -> {
                    apiResponseStatus.value
                    true
                }
            }
        }
    }

    /**
     * Reports a comment with an empty details string and the fixed action reportComment. The
     * reason, comment id and author id all come from the commentary, while only the socialId is
     * taken from commentItem.
     */
    suspend fun flagComment(commentItem: CommentItem, commentary: Commentary) : Boolean{
        return withContext(context = Dispatchers.IO) {
            val details = ""
            val reason = commentary.reason
            val commentId = commentary.commentId
            val authorId = commentary.authorId
            val action = "reportComment"

            when (val apiResponseStatus = flapService.flagItem(commentItem.socialId, details, reason, action, commentId, authorId)) {
                is FlapResult.Failure -> {
                    apiResponseStatus.error?.let { throw it }
                    false
                }

                is FlapResult.Success -> {
                    apiResponseStatus.value
                    true
                }
            }
        }
    }

    /**
     * Returns the activity result for one socialId, or null on an HTTP or API failure.
     */
    suspend fun refreshCommentActivity(socialId: String): CommentaryResult? {
        return withContext(context = Dispatchers.IO) {
            when (val apiResponseStatus = flapService.getActivity(listOf(socialId))) {
                is FlapResult.Failure -> {
                    apiResponseStatus.error?.let { throw it }
                    null
                }

                is FlapResult.Success -> {
                    apiResponseStatus.value
                }
            }
        }
    }

    /**
     * Requests a page of 25 comments starting from pageKey and builds a thread from it. Unlike
     * refreshCommentaryThread, it records no loaded ids.
     */
    suspend fun loadCommentaryThread(socialId: String, pageKey: String?) : CommentaryThread {
        val commentaryResultItem : CommentaryResultItem? = fetchComments(socialId, pageKey)

        return toCommentaryThread(commentaryResultItem)
    }

    suspend fun addComment(text: String, mentionTags: List<MentionLink>, itemId: String?,
                           socialId: String, isMagazine: Boolean) : Pair<Commentary?, CommentResult> {
        
        // Each mention is serialized to its own JSON string, so two mentions give a list of two
        // strings passed to postReply.
        val jsonElements = mentionTags.map {
            Json.encodeToString(MentionLink.Companion.serializer(),it)
        }

        var newCommentary: Commentary? = null
        // Unlike the other calls here, a failed call is never rethrown. It always becomes
        // CommentResult.Failure(OTHER), so callers see a failed post only through the returned
        // state.
        val replyState: CommentResult = withContext(context = Dispatchers.IO) {
            when (val cpr = flapService.postReply(socialId, text, jsonElements, itemId, isMagazine)) {
                is FlapResult.Failure -> {
                    CommentResult.Failure(FailureReason.OTHER)
                }

                is FlapResult.Success -> {

                    val result = cpr.value
                    val newCommentId: String? = result.commentId

                    // The new comment is fetched back only when the server reports success and
                    // returns an id. The fetched copy gets parentId set to itemId. If that lookup
                    // yields nothing, newCommentary stays null while the state is still returned.
                    if(result.success && newCommentId != null) {
                        val commentResultItem = loadCommentById(newCommentId)
                        newCommentary = commentResultItem?.commentary?.firstOrNull()?.let {
                            it.toCommentary()
                        }?.let{
                            it.parentId = itemId
                            it
                        }
                        CommentResult.Cancelled
                    } else{
                        // Example: errorCode 1108 gives TOXIC_COMMENT_WARNING and 1109 gives
                        // UNVERIFIED_USER; any other value gives OTHER.
                        when(result.errorCode) {
                            1108 -> CommentResult.Failure(failureReason = FailureReason.TOXIC_COMMENT_WARNING)
                            1109 -> CommentResult.Failure(failureReason = FailureReason.UNVERIFIED_USER)
                            else -> CommentResult.Failure(failureReason = FailureReason.OTHER)
                        }
                    }
                }
            }
        }
        return Pair(newCommentary, replyState)
    }

    /**
     * Takes the first item of the getComment response. Failures of every kind, network errors
     * included, give null instead of being thrown, so a failed lookup after a successful post does
     * not escape from here.
     */
    private suspend fun loadCommentById(newCommentId: String) : CommentaryResultItem? {

        var result : CommentaryResultItem? = null
        withContext(context = Dispatchers.IO) {
            when (val apiResponseStatus = flapService.getComment(newCommentId)) {
                is FlapResult.Failure -> {
                    result = null
                }

                is FlapResult.Success -> {
                    result = apiResponseStatus.value.items.firstOrNull()
                }
            }
        }
        return result

    }

    /**
     * Refetches through getCommentary instead of the paged getComments call, then passes every
     * comment left in the built thread to addLoadedId.
     */
    suspend fun refreshCommentaryThread(socialId: String) : CommentaryThread {

        val result = fetchCommentary(socialId)

        val commentaryThread : CommentaryThread = toCommentaryThread(result)

        // Runs after filtering, so muted or rejected comments are never passed to addLoadedId.
        for (commentary : Commentary in commentaryThread.thread) {
            commentaryThread.addLoadedId(commentary)
        }

        return commentaryThread
    }

    private fun toCommentaryThread(commentaryResultItem: CommentaryResultItem?) : CommentaryThread {

        // A null item, from an empty response or an HTTP or API failure, goes straight to
        // emptyThread().
        if(commentaryResultItem == null) return emptyThread()

        val items = commentaryResultItem.commentary?.filterNotNull() ?: emptyList()
        val mutedUserIds: List<String> = getMutedAuthorsFunction()
        // Example: with muted ids [a] and items by a, b and c, where c has rejected true, only b
        // is kept. A rejected value of null or false passes the second filter.
        val commentaries = items
            .map { it.toCommentary() }
            .filter { !mutedUserIds.contains(it.authorId) } // Only non muted users
        .filter { it.rejected != true } // Only non rejected commentaries

        val topLevelCommentaries  = flattenThreads(commentaries)

        // The thread starts with an empty loaded-id list; in this class only
        // refreshCommentaryThread adds to it.
        return CommentaryThread(
            commentaryResultItem.commentsPageKey,
            topLevelCommentaries,
            mutableListOf(),  // loadedIds
        )
    }

    /**
     * Fetches a comment's replies, passing childCount as the count (0 when null) and the commentId
     * as the parent. Each reply gets parentId set to that commentId. A comment whose hasChildren
     * is false returns an empty list with no network call.
     */
    suspend fun loadCommentaryChildrenComments(commentary : Commentary, socialId: String): List<Commentary> {
        if(!commentary.hasChildren) return emptyList()

        return withContext(context = Dispatchers.IO) {
            when (val result = flapService.getComments(listOf(socialId),commentary.childCount ?:0, parentCommentId = commentary.commentId)) {
                is FlapResult.Failure -> {
                    result.error?.let { throw it }
                    emptyList<Commentary>()
                }

                is FlapResult.Success -> {
                    val commentaryResultItem = result.value.items.firstOrNull()
                    if (commentaryResultItem != null) {
                        // Null entries are dropped before mapping. A missing commentary list or a
                        // response with no first item both give an empty list.
                        commentaryResultItem.commentary?.filterNotNull()?.map {
                            it.toCommentary().apply {
                                parentId = commentary.commentId
                            }
                        } ?: emptyList()
                    } else emptyList<Commentary>()
                }
            }
        }

    }




    /**
     * Requests commentary for one socialId with false as the second argument and keeps only the
     * first item. Unlike fetchComments, it takes no page key.
     */
    private
    suspend fun fetchCommentary(socialId: String): CommentaryResultItem? {
        var result :CommentaryResultItem? = null
        withContext(context = Dispatchers.IO) {

            when (val apiResponseStatus = flapService.getCommentary(listOf(socialId), false)) {
                is FlapResult.Failure -> {
                    apiResponseStatus.error?.let { throw it }
                    result = null
                }

                is FlapResult.Success -> {
                    result = apiResponseStatus.value.items.firstOrNull()
                }
            }
        }
        return result
    }

    /**
     * Network and unknown failures are thrown. Other failures and an empty items list both give
     * null, which toCommentaryThread turns into an empty thread.
     */
    private suspend fun fetchComments(socialId: String, pageKey: String?): CommentaryResultItem? {
        var result :CommentaryResultItem? = null
        withContext(context = Dispatchers.IO) {

            when (val apiResponseStatus = flapService.getComments(listOf(socialId), 25, pageKey)) {
                is FlapResult.Failure -> {
                    apiResponseStatus.error?.let { throw it }
                    result = null
                }

                is FlapResult.Success -> {
                    result = apiResponseStatus.value.items.firstOrNull()
                }
            }
        }
        return result
    }


}

/**
 * The throwable behind a failed call: set for transport and unknown failures, null for HTTP and
 * API errors.
 */
private val FlapResult.Failure<*>.error: Throwable?
    get() = when (this) {
        is FlapResult.Failure.NetworkFailure -> error
        is FlapResult.Failure.UnknownFailure -> error
        else -> null
    }
