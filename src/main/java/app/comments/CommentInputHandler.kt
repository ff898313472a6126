/*
 * Tracks what a new comment in the shared mention input replies to, and offers mention suggestions
 * drawn from the current item's comments. setReplyToComment and setReplyToThread each replace all
 * three reply fields together, so comment is non-null only in REPLY_TO_COMMENT mode.
 * searchMentionCandidates reads feedItem when it is called and turns its commentary list into
 * profile-style search results, so its output depends on which setter ran last.
 */
package app.comments

import android.content.Context
import app.R
import app.util.containsOrIgnoreCase
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.core.Observable

class CommentInputHandler(val commentInput: FLMentionEditText?) {
    var feedItem: FeedItem? = null
        private set
    var comment: Commentary? = null
        private set

    var replyMode: ReplyTarget = ReplyTarget.REPLY_TO_THREAD
        private set

    /**
     * Takes feedItem once, then builds a stream over its comments whose filter and map run on
     * subscription. When the item, its commentary or the list is null, an empty Observable is
     * returned rather than null.
     */
    fun searchMentionCandidates(context: Context, searchTerm: String): Observable<SearchResultItem> {
        val item = feedItem
        val commentaryResult = item?.commentary
        val commentList = commentaryResult?.commentary
        val local =
                if (item != null && commentaryResult != null && commentList != null) {
                    // Drops the first character, e.g. "@ann" becomes "ann"; an empty searchTerm
                    // makes substring(1, 0) throw.
                    val nameToSearch = searchTerm.substring(1, searchTerm.length)
                    // Looked up once per search and reused as both width and height for every
                    // result's avatar.
                    val dimensionPixelSize =
                        context.resources.getDimensionPixelSize(R.dimen.avatar_size_small)
                    Observable.fromIterable(commentList)
                        .filter { matchesCommenterName(nameToSearch, it) }
                        .map { toProfileSearchResult(context, dimensionPixelSize, it) }
                } else {
                    null
                }
        return local ?: Observable.empty()
    }

    fun setReplyToComment(feedItem: FeedItem, comment: Commentary) {
        this.feedItem = feedItem
        this.comment = comment
        this.replyMode = ReplyTarget.REPLY_TO_COMMENT
    }

    fun setReplyToThread(feedItem: FeedItem?) {
        this.feedItem = feedItem
        this.comment = null
        this.replyMode = ReplyTarget.REPLY_TO_THREAD
    }

    companion object {
        /**
         * Only entries whose type is "comment" qualify; an author with several matching comments
         * yields one result per comment.
         */
        private fun matchesCommenterName(nameToSearch: String, commentary: Commentary): Boolean {
            return "comment" == commentary.type && commentary.authorDisplayName.containsOrIgnoreCase(nameToSearch, true)
        }

        private fun toProfileSearchResult(
            context: Context,
            dimensionPixelSize: Int,
            commentary: Commentary
        ): SearchResultItem {
            val item = SearchResultItem()
            item.userid = commentary.userid
            item.title = commentary.authorDisplayName
            item.feedType = SearchResultItem.FEED_TYPE_PROFILE
            // Every result carries the localized reply label as its description.
            item.description = context.resources.getString(R.string.comment_action_reply)
            val authorImage = commentary.authorImage
            // Without an author image, imageURL is left unset.
            if (authorImage != null) {
                item.imageURL = authorImage.getBestFitUrl(dimensionPixelSize, dimensionPixelSize)
            }
            return item
        }
    }
}
