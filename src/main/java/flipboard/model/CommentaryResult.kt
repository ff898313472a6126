/*
 * Holds social activity for a list of items. Each Item keeps local like, comment and share counts,
 * optional global counts and its commentary list. The client updates these in place when the user
 * likes, shares or removes a comment. A fresh item can absorb commentary from an older one through
 * mergeInto, and hasChanged compares counts to tell whether a refresh altered anything. The
 * result's profileMetrics come from its first item, or are null when there are no items.
 */
package flipboard.model

import app.util.findFirst
import base.SidebarGroupBase
import flipboard.model.flapresponse.CommentaryStats

class CommentaryResult<T> @JvmOverloads constructor(val items: List<Item<T>> = listOf()) : FlapObjectResult<Any>() {
    val profileMetrics: List<Metric>?
        get() = items.firstOrNull()?.profileMetrics

    class Item<T>(
            val id: String? = null,
            private var likeCount: Int = 0,
            private var commentCount: Int = 0,
            private var shareCount: Int = 0,
            val commentary: MutableList<Commentary> = mutableListOf(),
            val profileMetrics: List<Metric>? = null,
            var ttl: Long = 0,
            val subscribersCount: Int = 0,
            val authorFollowerCount: Int = 0,
            @JvmField var item: T? = null,
            val global: CommentaryStats? = null
    ) : SidebarGroupBase() {
        /**
         * With preferGlobal, the global count is used when global stats exist; otherwise the local
         * count is returned.
         */
        @JvmOverloads
        fun commentCount(preferGlobal: Boolean = false) = if (preferGlobal) global?.commentCount ?: commentCount else commentCount
        @JvmOverloads
        fun likeCount(preferGlobal: Boolean = false) = if (preferGlobal) global?.likeCount ?: likeCount else likeCount
        @JvmOverloads
        fun shareCount(preferGlobal: Boolean = false) = if (preferGlobal) global?.shareCount ?: shareCount else shareCount

        fun mergeInto(newResultItem: Item<T>): Item<T> {
            // Ids already in the new item are collected first. This item's entries with a null id,
            // or with an id already seen, are dropped. The rest are appended after the new item's
            // commentary, so the passed item is mutated and then returned.
            val set = newResultItem.commentary.mapNotNullTo(mutableSetOf()) { it.id }
            commentary.filter { it.id?.let(set::add) ?: false }.let(newResultItem.commentary::addAll)
            return newResultItem
        }

        fun isLiked(service: String, userId: String) = commentary.any { it.isLike() && it.service == service && it.userid == userId }

        /**
         * @return true if the like count was actually changed, false if not
         */
        fun setLiked(newLiked: Boolean, service: String, userId: String, authorUsername: String?, authorDisplayName: String?, imageUrl: String?): Boolean {
            val existingLike = commentary.findFirst(!newLiked) { it.isLike() && it.service == service && it.userid == userId }
            return when {
                (newLiked && existingLike == null) -> {
                    // A new like goes to the front of the list and raises the local count and, if
                    // present, the global count.
                    commentary.add(0, Commentary.create("like", service, userId, authorUsername, authorDisplayName, imageUrl))
                    likeCount++
                    global?.likeCount = (global.likeCount + 1)
                    true
                }
                (!newLiked && existingLike != null) -> {
                    likeCount--
                    global?.likeCount = (global.likeCount - 1)
                    true
                }
                else -> false
            }
        }

        fun setShared(service: String, userId: String, authorUsername: String?, authorDisplayName: String?, imageUrl: String?) {
            val existingShare = commentary.findFirst { it.isShare() && it.service == service && it.userid == userId }
            if (existingShare == null) {
                commentary.add(0, Commentary.create("share", service, userId, authorUsername, authorDisplayName, imageUrl))
                shareCount++
                global?.shareCount = (global.shareCount + 1)
            }
        }

        /**
         * A top-level match decrements commentCount. Otherwise every reply tree is searched
         * depth-first, and each branch that holds the comment loses it and decrements the count
         * once.
         */
        fun removeComment(commentToRemove: Commentary) {
            if (commentary.remove(commentToRemove))
                commentCount--
            else
                commentary.forEach { recursiveRemoveComment(commentToRemove, it) }
        }

        private fun recursiveRemoveComment(commentToRemove: Commentary, parentComment: Commentary) {
            parentComment.referredByItems?.let { items ->
                if (items.remove(commentToRemove))
                    commentCount--
                else
                    items.forEach { recursiveRemoveComment(commentToRemove, it) }
            }
        }

        /**
         * profileMetrics is compared by reference, so an equal but distinct list counts as a
         * change.
         */
        fun hasChanged(other: Item<T>) =
                !(commentCount == other.commentCount && likeCount == other.likeCount && shareCount == other.shareCount && profileMetrics === other.profileMetrics) || !CommentaryStats.areEqual(global, other.global)
    }
}
