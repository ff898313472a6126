/*
 * Holds one comment of a thread as it is serialized and shown, with read-only aliases that give
 * the same data under other names (commentId for id, children for replies, childCount for
 * childrenCount). parentId is the only mutable state: it starts as replyToId, is left out of
 * serialization, and decides isReply. prepareThread removes repeated comments from a flattened
 * thread by id.
 */
package com.flipboard.data.models

import kotlinx.serialization.Serializable

/** One comment (or reply) of a commentary thread. */
@Serializable
data class Commentary(
    val id: String,
    val type: String? = null,
    val text: String? = null,
    val dateCreated: Long = 0,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val authorDescription: String? = null,
    val authorImage: ValidImage? = null,
    val referredByItems: List<Commentary>? = null,
    val userId: String? = null,
    val sectionLinks: List<ValidSectionLink>? = null,
    val sourceURL: String? = null,
    val hidden: Boolean = false,
    val authorId: String? = null,
    val authorName: String? = null,
    val updatedAt: Long = 0,
    val body: String? = null,
    val htmlBody: String? = null,
    val action: String? = null,
    val likesCount: Int = 0,
    val replies: List<Commentary>? = null,
    val reason: String? = null,
    val sectionLinkItems: List<ValidSectionLink>? = null,
    val status: String? = null,
    val liked: Boolean = false,
    val canReply: Boolean = true,
    val authorPhoto: ValidImage? = null,
    val childrenCount: Int? = null,
    val isChild: Boolean = false,
    val replyToId: String? = null,
    val serverCreatedAt: Long = 0,
    val canDelete: Boolean = false,
    val service: String = "flipboard",
) {
    /** The comment id under the name the comment calls (delete, flag, replies) use. */
    val commentId: String get() = id

    /** The comment this one answers: set when a thread is flattened or its replies are loaded. */
    @kotlinx.serialization.Transient
    var parentId: String? = replyToId

    /**
     * True for any comment with a parent, whether it came with replyToId or had parentId set
     * later; a top-level comment keeps it null.
     */
    val isReply: Boolean get() = parentId != null

    val childCount: Int? get() = childrenCount

    /**
     * A missing count reads as zero, so null and 0 both give false and 3 gives true.
     */
    val hasChildren: Boolean get() = (childrenCount ?: 0) > 0

    /** The replies that came nested in this comment. */
    val children: List<Commentary>? get() = replies

    /**
     * Only the exact, lower-case status "rejected" counts; null or any other status gives false.
     */
    val rejected: Boolean get() = status == "rejected"

    /** The name the comment is shown under. */
    fun displayName(): String? = authorDisplayName

    /**
     * distinctBy keeps the first comment for each id, drops the later ones and keeps the list's
     * order: ids a, b, a, c give a, b, c.
     */
    companion object {
        /**
         * A flattened thread ready to show: a comment that came both nested and at the top level
         * is kept once, at its first place.
         */
        fun prepareThread(thread: List<Commentary>): List<Commentary> = thread.distinctBy { it.id }
    }
}
