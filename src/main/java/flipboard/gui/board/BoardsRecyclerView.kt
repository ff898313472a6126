/*
 * Shows a vertical list of TopicInfo entries in which HeaderInfo entries render as section titles
 * and every other entry renders as a clickable board row. Callers replace the whole list through
 * setBoards, and the inner adapter reads that same boards list for item count, view type and
 * binding. Colors and format strings are resolved from resources and the theme when the view is
 * built. Tapping a board row passes the TopicInfo that bind stored in the row's tag to
 * onBoardClick.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.ViewBindings
import flipboard.gui.section.FeedItemUtils
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import app.R.attr as ColorRes
import app.R.color as Colors
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import app.util.StringFormatter
import app.util.getThemeData
import app.util.setTextOrHide

class BoardsRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    private val followersFormat by ViewBindings.bindString(this, StringRes.followers_format)
    private val withOneAndMoreFormat by ViewBindings.bindString(this, StringRes.with_one_and_more_format)
    private val withTwoAndMoreFormat by ViewBindings.bindString(this, StringRes.with_two_and_more_format)
    private val marginBetweenGroups by ViewBindings.bindDimen(this, DimenRes.margin_between_groups)
    private val defaultHeaderColor by ViewBindings.bindColor(this, Colors.default_header_color)
    private val defaultBoardColor = getThemeData(context, ColorRes.default_board_color)
    private val relatedHeaderColor = getThemeData(context, ColorRes.related_header_color)
    private val relatedSearchResultColor = getThemeData(context, ColorRes.related_search_result_color)
    private val boardsAdapter = BoardAdapter()
    var onBoardClick: ((TopicInfo) -> Unit)? = null
    /**
     * Shared by the adapter and both view holders, so list positions map one-to-one to adapter
     * positions.
     */
    private var boards: List<TopicInfo> = emptyList()

    init {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(GridSpacingItemDecoration(1, resources.getDimensionPixelSize(DimenRes.boards_item_spacing)))
        overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        adapter = boardsAdapter
    }

    /**
     * Keeps the given list reference and redraws every row, because notifyDataSetChanged gives no
     * per-item change information.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        boardsAdapter.notifyDataSetChanged()
    }

    /**
     * Dummy topic that represents a section in the boards list
     */
    class HeaderInfo(title: String, private val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }

        fun isRelatedResult() = isRelatedResult
    }

    /**
     * TopicInfo representing a search result.
     */
    class SearchResultTopicInfo(private val isRelatedResult: Boolean) : TopicInfo() {
        fun isRelatedResult() = isRelatedResult
    }

    /**
     * colorResId is a theme attribute that getThemeData resolves at bind time. It defaults to the
     * same attribute that ordinary boards use.
     */
    class CustomBoardInfo(title: String, var colorResId: Int = ColorRes.default_board_color) : TopicInfo() {
        init {
            this.title = title
        }
    }

    private inner class BoardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var headerViewType: Int = 0
        private val boardViewType: Int = 1

        override fun getItemCount(): Int {
            return boards.size
        }

        override fun getItemViewType(position: Int): Int {
            // Only HeaderInfo gets the header type. SearchResultTopicInfo, CustomBoardInfo and
            // plain TopicInfo all become board rows.
            return if (boards[position] is HeaderInfo) headerViewType else boardViewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            // Each cast relies on getItemViewType having picked this holder's type from the same
            // position, so a header holder only receives HeaderInfo.
            when (holder) {
                is HeaderViewHolder -> holder.bind(boards[i] as HeaderInfo, i)
                is TopicViewHolder -> holder.bind(boards[i] as TopicInfo)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                // Any view type other than the header type creates a board row.
                headerViewType -> HeaderViewHolder(parent)
                else -> TopicViewHolder(parent)
            }
        }
    }

    private inner class TopicViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.board_item, parent, false)) {
        private val titleTextView: TextView by ViewBindings.bindView(this, IdRes.board_title)
        private val subtitleTextView: TextView by ViewBindings.bindView(this, IdRes.board_subtitle)

        init {
            // The listener reads the board from the view's tag, which bind sets, so the holder
            // keeps no separate field for its current item.
            itemView.setOnClickListener { dispatchBoardClick(it) }
        }

        private fun dispatchBoardClick(view: View) {
            onBoardClick?.invoke(view.tag as TopicInfo)
        }

        fun bind(board: TopicInfo) {
            // Related search results use their own color, and custom boards resolve their own
            // theme attribute. Every other entry uses the default board color.
            titleTextView.setTextColor(when (board) {
                is SearchResultTopicInfo ->
                    if (board.isRelatedResult()) relatedSearchResultColor
                    else defaultBoardColor
                is CustomBoardInfo -> getThemeData(context, board.colorResId)
                else -> defaultBoardColor
            })
            titleTextView.text = board.title
            val subsections = board.subsections
            // The subtitle is picked in priority order: the custom-board placeholder, then
            // subsection names, then follower count, and otherwise null. For example, subsections
            // [A, B, C] use the two-name format with A and B. A board with no subsections and 2500
            // followers gets the followers format with the abbreviated count.
            val subtitleText = when {
                board is CustomBoardInfo -> {
                    if (FlipboardManager.accessor.getInstance().isPlaceholderSummaryHidden()) "" else context.getString(StringRes.custom_board_placeholder_summary)
                }
                subsections != null && subsections.isNotEmpty() -> {
                    if (subsections.size > 1) {
                        StringFormatter.format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title)
                    } else {
                        StringFormatter.format(withOneAndMoreFormat, subsections[0].title)
                    }
                }
                // Only counts of one or more are shown; zero falls through to null.
                board.followers >= 1L -> StringFormatter.format(followersFormat, FeedItemUtils.abbreviateNumber(board.followers.toLong()))
                else -> null
            }
            subtitleTextView.setTextOrHide(subtitleText)
            // Set on every bind so a recycled row reports the board it now shows.
            itemView.tag = board
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.board_header_item, parent, false)) {
        private val titleTextView: TextView by ViewBindings.bindView(this, IdRes.board_header_title)

        fun bind(headerInfo: HeaderInfo, i: Int) {
            val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
            // Set on every bind because a recycled header keeps its previous margin. Position 0
            // gets no top margin, and each later header is separated from the group above by
            // marginBetweenGroups.
            layoutParams.topMargin = if (i > 0) marginBetweenGroups else 0
            titleTextView.setTextColor(
                    if (headerInfo.isRelatedResult()) relatedHeaderColor else defaultHeaderColor
            )
            titleTextView.text = headerInfo.title
        }
    }
}
