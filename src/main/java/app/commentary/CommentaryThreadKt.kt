package app.commentary

import com.flipboard.data.models.Commentary

/**
 * Return a commentary thread with no comments or PageKey
 */
fun emptyThread(): CommentaryThread {
    return CommentaryThread()
}

/** An empty thread, read as a value. */
val emptyThread: CommentaryThread get() = CommentaryThread()

/**
 * Return a CommentaryThread with the comment inserted after the replyID comment
 * If replyId is null, insert toAdd as the first item
 */
fun CommentaryThread.insertCommentary(toAdd: Commentary): CommentaryThread {
    // Index 0 stays when toAdd is not a reply or no comment matches its replyToId.
    var insertIndex = 0
    toAdd.replyToId?.let { replyToId ->
        thread.forEachIndexed { index, commentary ->
            if (commentary.id == replyToId || commentary.replyToId == replyToId) {
                // The last match wins, so a reply lands after its parent and after every existing
                // reply to that parent.
                insertIndex = index + 1
            }
        }
        // Mutates the shared list, which the returned thread also holds.
        loadedChildCommentsIds.add(replyToId)
    }

    // The returned thread shares loadedChildCommentsIds with this one rather than copying it.
    return CommentaryThread(
        pageKey = pageKey,
        thread = thread.toMutableList().apply { add(insertIndex, toAdd) },
        loadedChildCommentsIds = loadedChildCommentsIds
    )
}

/**
 * Return a CommentaryThread with [childrenComments] added after [parentComment]
 */
fun CommentaryThread.insertChildren(
    childrenComments: List<Commentary>,
    parentComment: Commentary
): CommentaryThread {
    // Uses equals, so a copy of the parent with changed fields will not be found.
    val parentIndex = thread.indexOf(parentComment)

    if (parentIndex == -1) {
        return this
    }

    // Recorded after the index check, so an absent parent is not counted as loaded.
    parentComment.id?.let { loadedChildCommentsIds.add(it) }

    return CommentaryThread(
        pageKey = pageKey,
        thread = thread.toMutableList().apply {
            // Children go directly after the parent, before any comments already below it.
            addAll(parentIndex + 1, childrenComments)
        },
        loadedChildCommentsIds = loadedChildCommentsIds
    )
}

/**
 * Return a CommentaryThread with [threadToAppend] appended to this CommentaryThread
 * PageKey is replaced with [threadToAppend]'s pageKey, unless [useOriginalPageKey] is true
 */
fun CommentaryThread.appendThread(
    threadToAppend: CommentaryThread,
    useOriginalPageKey: Boolean = false
): CommentaryThread {
    // The merged id list is a fresh copy, unlike the other operations, which share it.
    return CommentaryThread(
        pageKey = if (useOriginalPageKey) pageKey else threadToAppend.pageKey,
        thread = thread.plus(
            // De-dupe comments that already exist
            threadToAppend.thread.filter { it.id !in threadCommentIds }
        ),
        loadedChildCommentsIds = loadedChildCommentsIds.plus(
            threadToAppend.loadedChildCommentsIds
        ).toMutableList()
    )
}

/**
 * This function takes a list of threads and flattens any nested replies into a single list.
 */
fun flattenThreads(threads: List<Commentary>): List<Commentary> {
    val updatedThread = mutableListOf<Commentary>()
    // Only one level of nesting is flattened; grandchildren stay inside their child.
    threads.forEach { threadParent ->
        updatedThread.add(threadParent)

        // Sets parentId on each child in place, mutating the original Commentary objects.
        threadParent.children?.let { threadChildren ->
            threadChildren.forEach { child ->
                child.parentId = threadParent.id
                updatedThread.add(child)
            }
        }
    }

    return Commentary.prepareThread(updatedThread.toList())
}

/**
 * Adds the id of [commentary] (or an empty string if it has none)
 * to loadedChildCommentsIds.
 */
fun CommentaryThread.addLoadedId(commentary: Commentary) {
    // Mutates this thread in place; a comment with no id adds "" to the list.
    loadedChildCommentsIds.add(commentary.id.orEmpty())
}

/**
 * Return a CommentaryThread with [toRemove] removed from this thread
 *
 * Note that this does not remove the id of the removed Commentary from loadedChildCommentsIds.
 */
fun CommentaryThread.removeCommentary(toRemove: Commentary): CommentaryThread {
    // Removes only the first element equal to toRemove.
    return CommentaryThread(
        pageKey = pageKey,
        thread = thread.minus(
            toRemove
        ),
        loadedChildCommentsIds = loadedChildCommentsIds
    )
}

/**
 * Return a CommentaryThread with [predicate] used to remove all matching comments from this thread
 */
fun CommentaryThread.removeMatching(predicate: (Commentary) -> Boolean): CommentaryThread {
    return CommentaryThread(
        pageKey = pageKey,
        thread = thread.filter { !predicate(it) },
        loadedChildCommentsIds = loadedChildCommentsIds
    )
}

/** The same as [removeMatching], under the name the view model uses. */
fun CommentaryThread.removeMatchingCommentaries(predicate: (Commentary) -> Boolean): CommentaryThread =
    removeMatching(predicate)
