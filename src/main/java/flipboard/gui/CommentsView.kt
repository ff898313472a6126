/*
 * Shows a feed item's comment list, with an optional preview of the item above it. bind() stores
 * the section, the item's primary item and the input handler, picks a ConfigService, then calls
 * refreshCommentary. That call attaches an empty CommentaryAdapter if none exists and starts
 * loadCommentary, whose fetch filters the results and hands them to the adapter on the main
 * thread. The view also observes the primary item: onCommentaryChanged gathers newer comments from
 * it and its cross-posts, sorts them by date and performs any scroll requested through
 * refreshCommentary. Most steps are companion functions that take the view as a parameter.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentInputHandler
import app.comments.CommentaryAdapter
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R
import app.util.subscribeOnIo
import rxutil.SimpleObserver
import flipboard.gui.ViewBindings.bindView as bindViews
import rx.ViewDetachTransformer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.core.Observable

class CommentsView(
        context: Context,
        attrs: AttributeSet
) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {

    /**
     * Pairs a comment's text with the card it belongs to and, when the comment is a reply, the
     * card it answers; that card is null otherwise.
     */
    class CommentHolder(
            private val socialCardItem: FeedItem,
            val comment: CharSequence,
            private val itemReplyingTo: FeedItem?
    ) {
        fun getSocialCardItem() = socialCardItem // 评论自身卡片
        fun getItemReplyingTo() = itemReplyingTo // 被评论的卡片
    }

    companion object {
        /**
         * A single slot shared by every CommentsView in the process, not one per view.
         */
        @JvmStatic
        var commentCache: CommentHolder? = null

        private fun showLoadingIndicator(
            commentsView: CommentsView,
            c_: Disposable
        ) = commentsView.loadingIndicator.setVisibility(VISIBLE)

        private fun hideLoadingIndicator(commentsView: CommentsView) =
            commentsView.loadingIndicator.setVisibility(View.GONE)

        private fun onCommentaryError(
            commentsView: CommentsView,
            throwable: Throwable
        ) = commentsView.loadingIndicator.setVisibility(View.GONE)

        /**
         * Keeps the first entry regardless of its item and drops any later entry whose item is
         * null. Example: [A(null), B, C(null)] becomes [A, B]; an empty list stays empty.
         */
        private fun filterCommentaryItems(
            items: List<CommentaryResult.Item<FeedItem>>
        ): List<CommentaryResult.Item<FeedItem>> {
            val filteredItems = ArrayList<CommentaryResult.Item<FeedItem>>()
            for ((i, item) in items.withIndex()) {
                if (i == 0 || item.item != null) {
                    filteredItems.add(item)
                }
            }
            return filteredItems
        }

        private fun updateCommentaryAdapter(
            commentsView: CommentsView,
            referringSource: String?,
            itemsResponse: List<CommentaryResult.Item<FeedItem>>
        ) {
            commentsView.loadingIndicator.setVisibility(View.GONE)

            // The adapter is built on the first results; later results reuse it through setItems,
            // which also passes the current item.
            if (commentsView.commentaryAdapter == null) {
                commentsView.commentaryAdapter = CommentaryAdapter(
                    commentsView,
                    commentsView.context,
                    commentsView.section,
                    commentsView.item,
                    itemsResponse,
                    commentsView.commentaryHandler,
                    referringSource
                )
            } else {
                commentsView.commentaryAdapter!!.setItems(
                    commentsView.item, // 更新对应图文内容
                    itemsResponse,
                    referringSource
                )
            }

            commentsView.commentaryRecyclerView.adapter = commentsView.commentaryAdapter
        }

        /**
         * Emits each commentary entry of one item, so flatMap can merge the item and its
         * cross-posts into one stream.
         */
        private fun commentaryObservable(item: FeedItem) =
            Observable.fromIterable(item.commentary.commentary)

        /**
         * Only entries flagged as comments that are strictly newer pass; one with exactly the
         * stored timestamp is skipped.
         */
        private fun isNewerComment(lastLatestTimestamp: Long, commentary: Commentary) =
            commentary.isComment && commentary.dateCreated > lastLatestTimestamp

        // 评论排序
        private fun compareCommentsByDate(
            commentsView: CommentsView,
            commentary1: Commentary,
            commentary2: Commentary
        ): Int {
            // Returns only the sign of the Long difference rather than narrowing the difference to
            // Int. Example: 1000 vs 900 gives 1, oldest first; with newestCommentsFirst the result
            // becomes -1, so the newer comment sorts first. A null config means oldest first.
            val diff = commentary1.dateCreated - commentary2.dateCreated
            val newestFirst = commentsView.config?.newestCommentsFirst ?: false
            val sign = when {
                diff > 0 -> 1
                diff == 0L -> 0
                else -> -1
            }
            return if (newestFirst) {
                -sign
            } else {
                sign
            }
        }

        private fun scrollToPendingPosition(
            commentsView: CommentsView,
            commentaryAdapter: CommentaryAdapter,
            it: List<Commentary>
        ) {
            // The flag set by refreshCommentary is used once and then cleared. It scrolls to the
            // handler's feed item when there is one, otherwise to the row after the last header: a
            // lastHeaderPosition of 2 gives 3, and -1 is raised to 0, so the target is 1.
            if (commentsView.pendingScroll) {
                val pendingItem = commentsView.commentaryHandler.feedItem
                val position = pendingItem?.let { commentaryAdapter.positionOf(it) }
                        ?: (commentaryAdapter.lastHeaderPosition().coerceAtLeast(0) + 1)
                commentsView.commentaryRecyclerView.smoothScrollToPosition(position)
                commentsView.pendingScroll = false
            }
        }
    }

    /**
     * Set by bind(); reading any of them earlier throws UninitializedPropertyAccessException, and
     * that includes onDetachedFromWindow.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var commentaryHandler: CommentInputHandler

    private var commentaryAdapter: CommentaryAdapter? = null
    /**
     * Set by refreshCommentary and consumed by the next successful onCommentaryChanged pass.
     */
    private var pendingScroll = false

    /**
     * Null until bind(); while it is null, compareCommentsByDate treats newestCommentsFirst as
     * false.
     */
    private var config: ConfigService? = null

    private val commentaryRecyclerViewDelegate =
            bindViews<RecyclerView>(this, R.id.comments_recycler_view)
    private val loadingIndicatorDelegate =
            bindViews<FLBusyView>(this, R.id.comments_loading_indicator)
    private val previewDelegate =
            bindViews<SocialItemPreview>(this, R.id.comments_preview)

    val commentaryRecyclerView by commentaryRecyclerViewDelegate
    val loadingIndicator by loadingIndicatorDelegate
    val preview by previewDelegate

    /**
     * isInEditMode is checked first, so the layout editor never reaches FlipboardManager;
     * otherwise a config flag chooses FixedLinearLayoutManager.
     */
    private val layoutManager = if (!isInEditMode && FlipboardManager.instance.useFixedLayoutManager()) FixedLinearLayoutManager(
        context, LinearLayoutManager.VERTICAL, false) else LinearLayoutManager(
        context, LinearLayoutManager.VERTICAL, false)



    /**
     * The RecyclerView from XML exists only once inflation finishes, so the layout manager is
     * attached here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        commentaryRecyclerView.layoutManager = layoutManager
    }

    /**
     * Must run before refreshCommentary and before the view is detached. The preview uses the item
     * as passed, while the commentary, the observer and the config use its primary item.
     */
    fun bind(
            section: Section,
            item: FeedItem,
            referringSource: String?,
            commentaryHandler: CommentInputHandler,
            showPreview: Boolean
    ) {
        this.section=section
        this.item = item.primaryItem
        this.commentaryHandler = commentaryHandler

        // Registers for live comment updates; onDetachedFromWindow removes the observer.
        this.item.addObserver(this) // 实时更新评论
        // Items where hasSocialContext() or isGoogleReaderItem holds use their own service's
        // config; all others use the "flipboard" config.
        config = if (this.item.hasSocialContext() || this.item.isGoogleReaderItem) FlipboardManager.instance
                .getConfigService(this.item.service) else
            FlipboardManager.instance
                .getConfigService("flipboard")

        if (showPreview && !item.isStatus) {
            preview.visibility = VISIBLE
            preview.bindItem(item)
        } else {
            preview.visibility = View.GONE
        }

        refreshCommentary(false, referringSource)
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Does nothing until an adapter exists.
        val adapter: CommentaryAdapter? = commentaryAdapter ?: return

        val itemsList = ArrayList<FeedItem>()
        itemsList.add(item)
        if (item.getCrossPosts() != null) {
            itemsList.addAll(item.getCrossPosts())
        }

        // Read once on the calling thread, before the asynchronous work starts, so only comments
        // newer than what the adapter already holds pass the filter.
        val latestCommentaryTimestamp = adapter!!.latestCommentTimestamp()

        // Subscribes on the io scheduler, flattens the commentary of the item and its cross-posts,
        // keeps the newer comments and sorts them. It then switches to the main thread to scroll
        // and hide the loading indicator, and the chain is composed with
        // ViewDetachTransformer.bindView.
        Observable.fromIterable(itemsList)
            .subscribeOnIo()
            .flatMap { commentaryObservable(it) }
            .filter { isNewerComment(latestCommentaryTimestamp, it) }
            .toSortedList(Comparator { comment1, comment2 ->
                compareCommentsByDate(this, comment1, comment2)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                scrollToPendingPosition(this, adapter, it)
            }
            .doFinally { hideLoadingIndicator(this) }
            .toObservable()
            .compose(ViewDetachTransformer.bindView(this))
            .subscribe(SimpleObserver())

        // Called synchronously, so the adapter refreshes before the asynchronous chain above
        // completes.
        adapter.refresh()
    }

    /**
     * Removes the observer added in bind(), so the item stops calling back into this view.
     */
    override fun onDetachedFromWindow() {
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    fun loadCommentary(referringSource: String?) {
        // Filtering runs before the switch to the main thread. The indicator shows on subscribe
        // and hides on success or error, and the adapter is updated on the main thread.
        FlipboardManager.instance.getCommentaryClient()
            .fetchCommentary(item)
            .subscribeOn(Schedulers.io())
            .map {
                filterCommentaryItems(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoadingIndicator(this, it) }
            .doOnSuccess {
                updateCommentaryAdapter(this, referringSource, it)
            }
            .doOnError { onCommentaryError(this, it) }
            .subscribe(SimpleObserver())
    }

    fun setPreviewClickListener(onClickListener: View.OnClickListener) {
        preview.setOnClickListener(onClickListener)
    }

    // must be called AFTER bind()
    fun refreshCommentary(scrollToWSP: Boolean, referringSource: String?) {
        // Installs an empty adapter the first time, so the list has one before results arrive;
        // later calls keep the existing adapter.
        if (commentaryRecyclerView.adapter == null) {
            commentaryAdapter = CommentaryAdapter(
                this, context, section, item,
                emptyList(), commentaryHandler, referringSource
            )
            commentaryRecyclerView.adapter = commentaryAdapter
        }

        // Set before the fetch starts, so the next onCommentaryChanged pass can act on it.
        pendingScroll = scrollToWSP
        loadCommentary(referringSource)
    }
}

/** The client that fetches items' commentary. */
private fun FlipboardManager.getCommentaryClient() = flapClient

/** Whether comment lists use FixedLinearLayoutManager (a config flag). */
private fun FlipboardManager.useFixedLayoutManager() = flipboard.service.FlipboardSettings.config.useFixedLayoutManager

/** The item's cross-posts (copies of it in other places); empty when it has none. */
private fun FeedItem.getCrossPosts(): List<FeedItem> = crossPosts.orEmpty()

/**
 * Exposes isComment() as a property for isNewerComment.
 */
private val Commentary.isComment: Boolean
    get() = isComment()
