/*
 * Two choices for where a reply goes: the thread or a comment.
 */
package app.comments

enum class ReplyTarget {
    REPLY_TO_THREAD, REPLY_TO_COMMENT
}
