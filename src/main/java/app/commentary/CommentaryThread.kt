package app.commentary

import com.flipboard.data.models.Commentary

/**
 * This is a wrapper around a List<Commentary>, but helps keep track of state that cannot be derived from a flat list of comments
 */
data class CommentaryThread(
    val pageKey: String? = null,
    val thread: List<Commentary> = emptyList(),
    val loadedChildCommentsIds: MutableList<String> = mutableListOf(),
) {

    /**
     * Contains the ids of the comments in [thread]
     */
    val threadCommentIds = thread.map { it.id }

    /**
     * Null means there is no further page to request for this thread.
     */
    fun hasPageKey(): Boolean {
        return pageKey != null
    }

    /**
     * True only for a non-null parent that has children not yet loaded, so each parent's children
     * are fetched at most once.
     */
    fun canLoadChild(parentComment: Commentary?): Boolean {
        return parentComment != null && parentComment.hasChildren && !loadedChildCommentsIds.contains(parentComment.id)
    }
}
