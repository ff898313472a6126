/*
 * Turns a list of commentary results into the flat, typed rows of a RecyclerView comment thread,
 * and handles the actions taken on those rows. The constructor's init block calls
 * rebuildDisplayList to fill displayList, and most state changes rebuild that list and then redraw
 * it. getItemViewType, onCreateViewHolder and onBindViewHolder all depend on each row's
 * CommentaryItemType. The adapter is itself the listener passed to its holders, so their overflow,
 * vote and reveal clicks come back here. Those callbacks change the shared expanded flag,
 * expandedItems and hiddenExpandedItems before rebuilding. Deleting, blocking and loading more
 * comments go through the flap client with the subscribeOnIo and observeOnMainThread helpers.
 */
package app.comments

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.R
import dialogs.AlertDialogFragment
import dialogs.DialogCallbacks
import app.feed.Logger
import app.feed.SocialHelper
import app.feed.bindToView
import flipboard.activities.FlipboardActivity
import flipboard.gui.CommentsView
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ui.comments.CommentOverflowViewHolder
import ui.comments.HiddenCommentViewHolder
import holders.RelatedMagazinesViewHolder
import holders.ReplyToThreadButtonViewHolder
import holders.ThreadOverflowViewHolder
import rx.ResultSubscriber
import tracking.UsageTracker
import app.util.DimensionUtils
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIo

/**
 * The first entry of commentaries is the main conversation and gets no header of its own. Any
 * further entries are other conversations about the same item, each shown under a global header
 * once the thread is no longer expanded.
 */
class CommentaryAdapter(
    private val commentsView: CommentsView,
    context: Context,
    private val section: Section,
    private var feedItem: FeedItem,
    private var commentaries: List<CommentaryResult.Item<FeedItem>>,
    private var commentaryHandler: CommentInputHandler,
    private var fromUser: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), CommentaryHeaderViewHolder.HeaderListener,
    ThreadOverflowViewHolder.ThreadOverflowListener, CommentOverflowViewHolder.OnCommentOverflowClickListener,
    CommentViewHolder.OnVoteListener, HiddenCommentViewHolder.HiddenOverflowClickListener {
    /**
     * This is the holder at adapter position 0 while it is attached, and null otherwise, so
     * refreshHeader does nothing while the header is off screen.
     */
    private var headerHolder: CommentaryHeaderViewHolder? = null
    /**
     * When true, only the first result item's rows are shown, plus a ThreadOverflowItem that
     * counts the rest. When false, every result item is shown. Nothing in this class sets it back
     * to true once it is false.
     */
    private var expanded = true
    private val inflater: LayoutInflater
    /**
     * Row positions in the RecyclerView are indexes into this list, and it is rebuilt from scratch
     * by rebuildDisplayList.
     */
    private val displayList: ArrayList<CommentListItem> = ArrayList()
    /**
     * The three labels are read once in init. blockUserLabel is a format string that is filled
     * with the comment author's display name.
     */
    private val flagInappropriateLabel: String
    private val removeCommentLabel: String
    private val blockUserLabel: String

    override fun getItemCount(): Int = displayList.size

    /**
     * IDs are positions, so a row's ID changes whenever rows before it are inserted or removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * The enum ordinal is the view type, and onCreateViewHolder turns it back into a constant with
     * values()[viewType].
     */
    override fun getItemViewType(position: Int): Int {
        return displayList[position].viewType.ordinal
    }

    /**
     * Holds result items whose full comment list was requested or loaded. Membership removes the
     * CommentOverflowItem row and lets hidden comments appear.
     */
    private val expandedItems: MutableSet<CommentaryResult.Item<FeedItem>>
    /**
     * Holds result items whose hidden comments the user chose to reveal. addItemRows then adds
     * those comments as rows instead of the HiddenCommentOverflowItem.
     */
    private val hiddenExpandedItems: MutableSet<CommentaryResult.Item<FeedItem>>
    /**
     * Maps each comment, top-level or nested reply, to the result item that holds it, so
     * deleteComment can remove it from the right item. Entries are added or overwritten but never
     * cleared.
     */
    private val commentToItem: MutableMap<Commentary, CommentaryResult.Item<FeedItem>>

    /**
     * Returns 0 when the caption is hidden from attribution or the item has no plain text, and the
     * item's creation time otherwise.
     */
    val attributionTime: Long
        get() = if (feedItem.hideCaptionInAttribution || feedItem.plainText.isNullOrEmpty()) {
            0
        } else {
            feedItem.dateCreated
        }

    /**
     * Scans backwards to find the last comment row whose author display name matches the user's
     * "flipboard" account name. After previous() returns an element, nextIndex() is that element's
     * index. The result is -1 when there is no such account or no matching row.
     */
    fun findAccountCommentIndex(): Int {
        var accountIndex = -1

        FlipboardManager.instance.currentUser.findAccount("flipboard")?.let { flipboardAccount ->
            val listIterator = displayList.listIterator(displayList.size)
            while (listIterator.hasPrevious()) {
                val item = listIterator.previous()
                if (item is CommentReplyItem && item.displayComment.authorDisplayName == flipboardAccount.name) {
                    accountIndex = listIterator.nextIndex()
                    break
                }
            }
        }

        return accountIndex
    }

    fun refreshHeader() = headerHolder?.refresh()

    /** The position of [item]'s reply row; null when it has none. */
    fun positionOf(item: FeedItem): Int? = indexOfFeedItem(item).takeIf { it >= 0 }

    /** The position of the last header row (local or global); -1 when there is none. */
    fun lastHeaderPosition(): Int = displayList.indexOfLast {
        it.viewType == CommentaryItemType.LOCAL_COMMENTARY_HEADER || it.viewType == CommentaryItemType.GLOBAL_COMMENTARY_HEADER
    }

    /** The creation time of the newest comment in the list; 0 when there is none. */
    fun latestCommentTimestamp(): Long =
        commentaries.flatMap { it.commentary }.filter { it.isComment }.maxOfOrNull { it.dateCreated } ?: 0L

    /** Rebuilds the rows from the current results and redraws them. */
    fun refresh() {
        rebuildDisplayList()
        notifyDataSetChanged()
    }

    /**
     * Scans backwards, so it returns the last reply row whose replyItem equals feedItem. All rows
     * of one result item share that replyItem, so this is the final row of its comments, or -1.
     */
    fun indexOfFeedItem(feedItem: FeedItem): Int {
        var matchingItemIndex = -1
        val listIterator: ListIterator<CommentListItem> = displayList.listIterator(displayList.size)
        while (listIterator.hasPrevious()) {
            val item = listIterator.previous()
            if (item is CommentReplyItem) {
                if (item.replyItem == feedItem) {
                    matchingItemIndex = listIterator.nextIndex()
                    break
                }
            }
        }

        return matchingItemIndex
    }

    /**
     * Rebuilds the rows without notifying, so the caller has to redraw afterwards. The expanded
     * flag and the expanded sets carry over to the new results.
     */
    fun setItems(
        feedItem: FeedItem,
        resultItemList: List<CommentaryResult.Item<FeedItem>>,
        userid: String?
    ) {
        this.feedItem = feedItem
        commentaries = resultItemList
        fromUser = userid
        rebuildDisplayList()
    }

    /**
     * Keeps only comments whose authors are not blocked, then replaces resultItem's commentary
     * list in place. It marks the item as expanded, so the rebuild drops its "more comments" row.
     */
    fun appendLoadedComments(resultItem: CommentaryResult.Item<FeedItem>, list: List<Commentary>) {
        val loadedComments: MutableList<Commentary> = ArrayList()
        for (c in list) {
            if (!FlipboardManager.instance.currentUser.isUserBlocked(c.userid)) {
                loadedComments.add(c)
            }
        }
        resultItem.commentary.clear()
        resultItem.commentary.addAll(loadedComments)
        expandedItems.add(resultItem)
        rebuildDisplayList()
        notifyDataSetChanged()
    }

    /**
     * Looks only at the first result item: each share with a magazine section link becomes a
     * Magazine, and shares without one are skipped.
     */
    private val shareMagazines: List<Magazine>
        get() {
            if (commentaries.isNotEmpty()) {
                val commentaryResultItem: CommentaryResult.Item<FeedItem> = commentaries[0]
                return commentaryResultItem.commentary
                    .filter { it.isShare }
                    .mapNotNull { shareComment -> shareComment.findMagazineSectionLink()?.let { Magazine(it) } }
                    .toList()
            }
            return listOf()
        }

    /**
     * The local header always goes first. onViewAttachedToWindow relies on this when it casts the
     * holder at position 0 to CommentaryHeaderViewHolder. With no results, the header is the only
     * row.
     */
    private fun rebuildDisplayList() {
        displayList.clear()
        displayList.add(LocalCommentaryHeaderItem(section, feedItem))
        if (commentaries.isEmpty()) {
            return
        }
        for (resultItem in commentaries) {
            // A result item without its own item gets the adapter's feedItem, so the row-building
            // code that checks resultItem.item still produces rows for it.
            if (resultItem.item == null) {
                resultItem.item = feedItem
            }
            for (comment in resultItem.commentary) {
                commentToItem[comment] = resultItem
            }
        }
        val comments: List<Commentary> = commentaries[0].commentary
        // Only the first result item is checked. If it holds shares but no comments, the thread
        // switches to showing every conversation instead of a lone overflow row.
        if (comments.firstOrNull { it.isComment } == null) {
            // If we don't have any comments available, default to showing all items
            expanded = false
        }
        // Entry 0 is always added as the main conversation with no header. Later entries, each
        // with a global header, appear only once expanded is false.
        for ((index, resultItem) in commentaries.withIndex()) {
            if (index == 0) {
                addItemRows(resultItem, true)
            } else if (!expanded) {
                displayList.add(GlobalCommentaryHeaderItem(resultItem))
                addItemRows(resultItem, false)
            }
        }
        // The overflow counts every conversation except the first, so 3 results give
        // ThreadOverflowItem(2). The usage event fires on every rebuild that adds this row.
        if (expanded && commentaries.size > 1) {
            displayList.add(ThreadOverflowItem(commentaries.size - 1))
            UsageEvent.create(
                UsageEvent.EventAction.social_card_view,
                UsageEvent.EventCategory.item
            ).set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow").submit()
        }
        val relatedMagazines: List<Magazine> = shareMagazines
        if (relatedMagazines.isNotEmpty()) {
            displayList.add(RelatedMagazinesItem(relatedMagazines))
        }
    }

    /**
     * Adds rows depth-first: each comment is followed by its replies. Rows exist for levels 0, 1
     * and 2, and recursion stops below level 2. Level-1 replies get the top-level comment as
     * replyComment, and level-2 replies get themselves. A row is added only when resultItem.item
     * is set, but the comment-to-item mapping is always recorded.
     */
    private fun addReplyRows(
        comment: Commentary, resultItem: CommentaryResult.Item<FeedItem>, indentLevel: Int,
        parentComment: Commentary
    ) {
        resultItem.item?.let { item ->
            displayList.add(CommentReplyItem(comment, item, indentLevel, parentComment))
        }
        commentToItem[comment] = resultItem
        if (indentLevel > 1) {
            return
        }
        val referredByItems = comment.referredByItems
        if (referredByItems != null) {
            for (reply in referredByItems) {
                val newIndentLevel = indentLevel + 1
                val replyComment = if (newIndentLevel == 1) parentComment else reply
                addReplyRows(reply, resultItem, newIndentLevel, replyComment)
            }
        }
    }

    /**
     * Counts the comment itself plus all of its nested comment replies, at any depth. For example,
     * a comment with two replies, one of which has a reply, gives 1 + 1 + (1 + 1) = 4.
     */
    private fun countReplies(comment: Commentary): Int {
        var hidden = 1
        val referredByItems = comment.referredByItems
        if (referredByItems != null) {
            for (reply in referredByItems.filter { it.isComment }) {
                hidden += countReplies(reply)
            }
        }
        return hidden
    }

    /**
     * Sums countReplies over the item's top-level comments. Hidden comments and comments from
     * blocked authors are included, because only isComment is checked.
     */
    private fun countAllReplies(resultItem: CommentaryResult.Item<FeedItem>): Int {
        var commentCount = 0
        for (comment in resultItem.commentary.filter { it.isComment }) {
            commentCount += countReplies(comment)
        }
        return commentCount
    }

    /**
     * Shows the holder's loading state and asks the server to remove the comment. The request is
     * tied to commentsView through bindToView. On error it clears the loading state and shows an
     * error naming the remove action. On success it removes the comment locally, rebuilds, redraws
     * and reloads the commentary for fromUser.
     */
    private fun deleteComment(
        activity: FlipboardActivity,
        commentViewHolder: CommentViewHolder
    ) {
        // Copies feedItem at call time, so the request uses the item shown when the delete
        // started.
        val feedItem = feedItem
        commentViewHolder.setLoading(true)
        bindToView(
            FlipboardManager.instance.flapClient.client
                .removeComment(feedItem.socialActivityId, commentViewHolder.comment.id)
                .observeOnMainThread()
                .subscribeOnIo(), commentsView
        )
            .doOnError {
                commentViewHolder.setLoading(false)
                activity.toolbarHelper.showErrorMessage(
                    StringFormatter.format(
                        activity.getString(R.string.error_short_title_format),
                        activity.getString(R.string.remove_button)
                    )
                )
            }
            .doOnNext {
                // A comment missing from commentToItem is skipped here; the reload that follows
                // still brings in fresh data.
                commentToItem[commentViewHolder.comment]
                    ?.removeComment(commentViewHolder.comment)
                rebuildDisplayList()
                notifyDataSetChanged()
                commentsView.loadCommentary(fromUser)
            }
            .subscribe(ResultSubscriber())
    }

    /**
     * Rows are added in a fixed order: quote (main conversation only), comment tree, "more
     * comments" overflow, hidden-comment overflow or the hidden comments themselves, and then the
     * reply button.
     */
    private fun addItemRows(resultItem: CommentaryResult.Item<FeedItem>, isMainConversation: Boolean) {
        val originalFeedItem = feedItem.findOriginal()
        // Add shared quote item
        if (isMainConversation && feedItem.isAttributionTweet
            && originalFeedItem != feedItem && !feedItem.primaryItem.isRetweetText
        ) {
            // Builds a Commentary from the original item so the quote can be drawn by the same
            // comment view.
            val quoteActivity = Commentary()
            quoteActivity.authorDisplayName = originalFeedItem.authorDisplayName
            quoteActivity.text = originalFeedItem.plainText
            quoteActivity.userid = originalFeedItem.userid
            quoteActivity.dateCreated = originalFeedItem.dateCreated
            quoteActivity.isResponse = true
            quoteActivity.service = originalFeedItem.service

            val quoteItem = QuoteItem(quoteActivity, feedItem)
            displayList.add(quoteItem)
        }

        // These visible comments leave out hidden comments and blocked authors. Their count is
        // also passed to the reply button.
        val comments = resultItem.commentary.filter {
            it.isComment && !it.hidden && !FlipboardManager.instance.currentUser.isUserBlocked(it.userid)
        }
        for (c in comments) {
            addReplyRows(c, resultItem, 0, c)
        }
        val commentCount = resultItem.commentCount()
        val replyCount = countAllReplies(resultItem)
        // The overflow is the server's comment count minus what the loaded tree holds. For
        // example, commentCount 10 minus 4 counted gives CommentOverflowItem(6). This row appears
        // only for the "flipboard" service, for items not yet expanded, and for a positive count.
        val overflowCount = commentCount - replyCount
        if ("flipboard" == feedItem.service && !expandedItems.contains(resultItem)
            && overflowCount > 0
        ) {
            displayList.add(CommentOverflowItem(resultItem, overflowCount))
        }
        val hiddenComments = resultItem.commentary.filter {
            it.isComment && it.hidden
        }
        // Hidden comments are offered only after the item was expanded, either as one overflow row
        // or, once revealed, as level-0 rows.
        if (expandedItems.contains(resultItem) && hiddenComments.isNotEmpty()) {
            if (!hiddenExpandedItems.contains(resultItem)) {
                displayList.add(HiddenCommentOverflowItem(resultItem, hiddenComments))
            } else {
                resultItem.item?.let { item ->
                    for (hiddenComment in hiddenComments) {
                        displayList.add(CommentReplyItem(hiddenComment, item, 0, hiddenComment))
                    }
                }
            }
        }
        resultItem.item?.let { resultItemItem ->
            if (resultItemItem.canReply && FlipboardManager.instance.currentUser.hasUid()) {
                displayList.add(ReplyToThreadButtonItem(resultItemItem, comments.size, isMainConversation))
            }
        }
    }

    /**
     * Blocks the author on the "flipboard" service and then reloads commentary with no user
     * filter.
     */
    private fun blockUser(c: Commentary) {
        bindToView(
            FlipboardManager.instance.flapClient.client
                .blockUsers(listOf(c.userid), "flipboard")
                .observeOnMainThread()
                .subscribeOnIo(), commentsView
        )
            .doOnComplete { commentsView.loadCommentary(null) }
            .subscribe(ResultSubscriber())
    }

    /**
     * Builds the option list in a fixed order: remove (if canDelete), then block and flag (if it
     * is a Flipboard comment), then copy, which is always present. Options that are absent keep
     * index -1, which never matches a clicked index. For example, a Flipboard comment the user
     * cannot delete gives block 0, flag 1, copy 2. The return value is always true, because copy
     * is always added.
     */
    private fun showCommentOptions(commentViewHolder: CommentViewHolder): Boolean {
        var total = 0
        if (commentViewHolder.comment.canDelete) {
            total += 1
        }
        val isFlipboardComment = SocialHelper.isFlipboardComment(commentViewHolder.comment)
        if (isFlipboardComment) {
            total += 2
        }
        total += 1

        // The array is sized exactly from the same conditions, so every slot gets filled and
        // requireNoNulls succeeds.
        val commentOptions = arrayOfNulls<CharSequence>(total)
        var deleteOption = -1
        var flagComment = -1
        var copyComment = -1
        var blockComment = -1
        var index = 0
        if (commentViewHolder.comment.canDelete) {
            commentOptions[index] = removeCommentLabel
            deleteOption = index
            index++
        }
        if (isFlipboardComment) {
            commentOptions[index] =
                StringFormatter.format(blockUserLabel, commentViewHolder.comment.authorDisplayName)
            blockComment = index
            index++
            commentOptions[index] = flagInappropriateLabel
            flagComment = index
            index++
        }
        commentOptions[index] = commentsView.resources.getString(R.string.copy_comment)
        copyComment = index

        // The activity is taken from the row's context and supplies the fragment manager the
        // dialogs need.
        val activity = DimensionUtils.unboxed(commentViewHolder.itemView.context) as FlipboardActivity
        val dialog = AlertDialogFragment()
        dialog.setItems(commentOptions.requireNoNulls())
        dialog.setCallbacks(object : DialogCallbacks() {
            override fun onItemClick(dialog: DialogFragment, which: Int) {
                if (which == flagComment) {
                    // The flag dialog can ask to block the author too; that choice is routed to
                    // blockUser.
                    val listener: SocialHelper.FlagCommentListener = object : SocialHelper.FlagCommentListener {
                        override fun onBlockUser() {
                            blockUser(commentViewHolder.comment)
                        }
                    }
                    SocialHelper.showFlagCommentDialog(
                        commentViewHolder.comment,
                        section,
                        feedItem,
                        activity.supportFragmentManager,
                        listener,
                        commentsView
                    )
                } else if (which == deleteOption) {
                    // Removal goes through a confirmation dialog, and only its positive button
                    // starts deleteComment.
                    val removeDialog = AlertDialogFragment()
                    removeDialog.setTitle(R.string.delete_comment_prompt_title)
                    removeDialog.setMessage(R.string.delete_comment_prompt_body)
                    removeDialog.setPositiveButton(R.string.remove_button)
                    removeDialog.setNegativeButton(R.string.cancel)
                    removeDialog.setCallbacks(object : DialogCallbacks() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            deleteComment(activity, commentViewHolder)
                        }
                    })
                    removeDialog.show(activity.supportFragmentManager, "remove_comment")
                } else if (which == blockComment) {
                    blockUser(commentViewHolder.comment)
                } else if (which == copyComment) {
                    DimensionUtils.copyToClipboard(
                        commentsView.context,
                        commentViewHolder.comment.text
                    )
                }
            }
        })
        dialog.showFromActivity(activity, "comment_options")
        return commentOptions.isNotEmpty()
    }

    /**
     * Clearing expanded swaps the single overflow row for every conversation with its header, so
     * the list is fully rebuilt.
     */
    override fun onThreadOverflowClick() {
        expanded = false
        rebuildDisplayList()
        notifyDataSetChanged()
        UsageEvent.create(
            UsageEvent.EventAction.social_card_view,
            UsageEvent.EventCategory.item
        ).set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow").submit()
    }

    /**
     * Likes always apply to the adapter's feedItem; isComment is not used.
     */
    override fun onLikeClick(activity: FlipboardActivity, isComment: Boolean) {
        SocialHelper.toggleLike(feedItem, activity, section, "social_card")
    }

    /**
     * Returns early when the holder has no item or the item has no feed item. The item joins
     * expandedItems before the request, so any later rebuild leaves out its overflow row whatever
     * the result. Only the first result item's commentary from the response is appended.
     */
    override fun onCommentOverflowClick(commentOverflowHolder: CommentOverflowViewHolder) {
        val item = commentOverflowHolder.getItem() ?: return
        val feedItem = item.item ?: return
        expandedItems.add(item)
        commentOverflowHolder.progressBar.visibility = View.VISIBLE
        FlipboardManager.instance.flapClient.client
            .getComments(feedItem.id)
            .observeOnMainThread()
            .subscribeOnIo()
            .doOnNext { commentaryResult ->
                val commentary = commentaryResult.items
                    .firstOrNull()?.commentary
                if (commentary != null) {
                    appendLoadedComments(item, commentary)
                }
            }
            .doFinally {
                commentOverflowHolder.progressBar.visibility = View.GONE
            }.subscribe(ResultSubscriber())
    }

    /**
     * On failure it only logs a warning, and only when the main logger is enabled. On success it
     * records the usage event and stores the vote on the comment itself. No redraw is requested
     * here.
     */
    override fun onVote(
        activity: FlipboardActivity,
        comment: Commentary,
        vote: Commentary.CommentVote,
        voteAction: String
    ) {
        SocialHelper.voteComment(
            comment, activity, vote,
            {
                val logger = Logger.main
                if (logger.isEnabled) {
                    Log.w(Logger.defaultTag(), "failed to vote on comment ${comment.id}")
                }
            },
            {
                UsageTracker.createEvent(
                    UsageEvent.EventCategory.social,
                    UsageEvent.EventAction.vote_comment,
                    section,
                    feedItem,
                    null
                ).set(UsageEvent.CommonEventData.method, voteAction).submit()
                comment.setUserVoteState(vote)
            })
    }

    /**
     * Splices rows in place instead of rebuilding: the overflow row is replaced at the same index
     * by level-0 rows for each hidden comment. For example, an overflow at index 7 with 3 hidden
     * comments becomes rows 7 to 9. Adding the item to hiddenExpandedItems makes later rebuilds
     * produce the same rows.
     */
    override fun onHiddenOverflowClick(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        val resultItem = hiddenCommentOverflow.resultItem
        hiddenExpandedItems.add(resultItem)
        // The index is taken before removal, so the inserted rows fill the overflow row's old
        // slot.
        val index = displayList.indexOf(hiddenCommentOverflow)
        displayList.remove(hiddenCommentOverflow)
        notifyItemRemoved(index)
        val hiddenComments = hiddenCommentOverflow.hiddenComments
        resultItem.item?.let { item ->
            displayList.addAll(index, hiddenComments.map {
                CommentReplyItem(it, item, 0, it)
            })
        }
        val insertedSize = hiddenComments.size
        notifyItemRangeInserted(index, insertedSize)
        UsageTracker.createEvent(
            UsageEvent.EventCategory.social,
            UsageEvent.EventAction.show_hidden_comment,
            section,
            feedItem,
            null
        ).set("number_items", insertedSize).submit()
    }

    /**
     * Each branch casts the holder to the type that onCreateViewHolder makes for that row's view
     * type. Quote and comment rows open the options dialog from onReplyClick.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val displayItem: CommentListItem = displayList[position]) {
            is LocalCommentaryHeaderItem -> {
                (holder as CommentaryHeaderViewHolder).bind(
                    displayItem.section,
                    displayItem.item
                )
            }

            is GlobalCommentaryHeaderItem -> {
                (holder as CommentaryHeaderViewHolder).bindGlobal(displayItem.commentaryResultItem)
            }

            is QuoteItem -> {
                val commentHolder = holder as CommentViewHolder
                commentHolder.bind(
                    displayItem.quote, displayItem.replyItem,
                    displayItem.indentationLevel
                )
                commentHolder.onReplyClick = { showCommentOptions(commentHolder) }
            }

            is ReplyToThreadButtonItem -> {
                (holder as ReplyToThreadButtonViewHolder).bind(
                    displayItem.commentCount,
                    commentaryHandler, displayItem.feedItem,
                    displayItem.isMainConversation
                )
            }

            is ThreadOverflowItem -> {
                (holder as ThreadOverflowViewHolder).bind(displayItem.threadOverflowCount)
            }

            is CommentReplyItem -> {
                val commentHolder = holder as CommentViewHolder
                commentHolder.bind(
                    displayItem.displayComment, displayItem.replyItem,
                    displayItem.indentationLevel, displayItem.replyComment
                )
                commentHolder.onReplyClick = { showCommentOptions(commentHolder) }
            }

            is CommentOverflowItem -> {
                (holder as CommentOverflowViewHolder).bind(
                    displayItem.resultItem,
                    displayItem.overflowCount
                )
            }

            is HiddenCommentOverflowItem -> {
                (holder as HiddenCommentViewHolder).bind(displayItem)
            }

            is RelatedMagazinesItem -> {
                (holder as RelatedMagazinesViewHolder).bind(
                    displayItem.relatedMagazines,
                    section, feedItem
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Both header types share CommentaryHeaderViewHolder, and comment and quote rows share
        // CommentViewHolder. The header binds differently through bind or bindGlobal.
        return when (CommentaryItemType.values()[viewType]) {
            CommentaryItemType.LOCAL_COMMENTARY_HEADER, CommentaryItemType.GLOBAL_COMMENTARY_HEADER -> CommentaryHeaderViewHolder(
                this@CommentaryAdapter,
                inflater.inflate(R.layout.module_social_header, parent, false)
            )
            CommentaryItemType.COMMENT, CommentaryItemType.QUOTE -> CommentViewHolder(
                commentaryHandler,
                this@CommentaryAdapter,
                inflater.inflate(R.layout.module_social_comment, parent, false)
            )
            CommentaryItemType.COMMENT_OVERFLOW -> CommentOverflowViewHolder(
                this@CommentaryAdapter,
                inflater.inflate(
                    R.layout.module_social_comment_overflow, parent,
                    false
                )
            )
            CommentaryItemType.REPLY_TO_THREAD_BUTTON -> ReplyToThreadButtonViewHolder(
                parent.context,
                inflater.inflate(
                    R.layout.module_social_reply_to_thread, parent,
                    false
                )
            )
            CommentaryItemType.THREAD_OVERFLOW -> ThreadOverflowViewHolder(
                this@CommentaryAdapter,
                inflater.inflate(
                    R.layout.module_social_thread_overflow, parent,
                    false
                )
            )
            CommentaryItemType.HIDDEN_COMMENT_OVERFLOW -> HiddenCommentViewHolder(
                this@CommentaryAdapter,
                inflater.inflate(
                    HiddenCommentViewHolder.layout, parent, false
                )
            )
            CommentaryItemType.RELATED_MAGAZINES -> RelatedMagazinesViewHolder(
                inflater.inflate(R.layout.module_social_related_magazines, parent, false)
            )
        }
    }

    /**
     * The sets and the map are assigned before rebuildDisplayList runs, because it writes to
     * commentToItem and reads expandedItems.
     */
    init {
        inflater = LayoutInflater.from(context)
        flagInappropriateLabel = context.resources.getString(R.string.flag_inappropriate)
        removeCommentLabel = context.resources.getString(R.string.action_sheet_remove_comment)
        blockUserLabel = context.resources.getString(R.string.block_user_with_name)
        expandedItems = LinkedHashSet()
        hiddenExpandedItems = LinkedHashSet()
        commentToItem = LinkedHashMap()
        rebuildDisplayList()
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // Only the local header ever sits at position 0. A holder without a known position reports
        // NO_POSITION, which does not match.
        if (holder.adapterPosition == 0) {
            headerHolder = holder as CommentaryHeaderViewHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = null
        }
    }

    companion object
}

private val Commentary.isComment: Boolean
    get() = isComment()

private val Commentary.isShare: Boolean
    get() = isShare()

/** The comment's link to the magazine it was shared into, if any. */
private fun Commentary.findMagazineSectionLink(): flipboard.model.FeedSectionLink? = sectionLinks?.firstOrNull { it.isType("magazine") }

/**
 * Wraps account lookup by service name; findAccountCommentIndex uses it with "flipboard".
 */
private fun flipboard.service.UserManager.findAccount(service: String) = findAccountByService(service)

/** Whether the user blocked (muted) the author [userId]. */
private fun flipboard.service.UserManager.isUserBlocked(userId: String?) = isAuthorMuted(userId)

/** Removes the comment [commentId] from the item [itemId]. */
private fun flipboard.service.FlipboardApi.removeComment(itemId: String?, commentId: String?) = removeReply(itemId, commentId)

/** [observable], ended when [view] is detached (see Observable.bindToView). */
private fun <T : Any> bindToView(observable: io.reactivex.rxjava3.core.Observable<T>, view: View): io.reactivex.rxjava3.core.Observable<T> =
    observable.bindToView(view)
