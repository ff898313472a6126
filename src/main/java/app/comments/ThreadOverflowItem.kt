/*
 * List entry of the thread-overflow type, carrying a single overflow count.
 */
package app.comments

class ThreadOverflowItem(val threadOverflowCount: Int) : CommentListItem(CommentaryItemType.THREAD_OVERFLOW)
