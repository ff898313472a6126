/*
 * Renders a topic and magazine picker as a RecyclerView whose rows all come from a TopicPickerList
 * built in configure. The public methods forward topics, magazines, search results and tab modes
 * to that list, and CloudAdapter reads its rows back, choosing a holder by row type: 0 topic row,
 * 1 header, 3 more toggle, anything else a magazine tile. Taps on topic tags or tiles toggle
 * selection in the list, store the result on the TopicInfo and the tapped view, and report the
 * selected map to OnSelectedTopicsChangedListener. Before configure runs, the list operations are
 * skipped and no adapter is attached.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kj.ImageLoader
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import app.util.getDrawableCompat
import app.util.setTextOrHide
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

/**
 * Created from a layout with attrs; it shows nothing until configure has set the layout manager
 * and adapter.
 */
class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /**
     * The same adapter instance is attached in configure and handed to the TopicPickerList, so the
     * list and the view share it.
     */
    private val cloudAdapter = CloudAdapter()
    var topicPickerList: TopicPickerList? = null
    /**
     * Stored instead of installed on the view; dispatchTouchEvent feeds it every event.
     */
    private var onTouchListener: View.OnTouchListener? = null
    /**
     * Set in configure; chooses the grid layout and the tile variants of header top padding.
     */
    private var tileMode = false
    var topicRowLayoutResId = 0

    /**
     * Collects the remoteid of every topic bound into a topic row; entries are only ever added
     * here, and topics without a remoteid are skipped.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null

    init {
        // Declares the view's size independent of adapter content, and turns off the overscroll
        // effect.
        setHasFixedSize(true)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(
            selectedTopics: Map<String, TopicInfo>,
            changedTopic: TopicInfo,
            added: Boolean
        )
    }
    /**
     * Returns null when configure has not yet created the list.
     */
    fun resetTopicPickerList(): Unit? = topicPickerList?.let {
        it.reset()
    }

    /**
     * Must run before the other methods: it builds the TopicPickerList, resolving the optional
     * header string resources to text or null, then installs the layout manager and adapter.
     * Calling it again replaces the list and the layout manager.
     */
    fun configure(
        maxTopicRowWidth: Int,
        maxWidth: Int,
        topicRowLayoutResId: Int,
        topicTagViewLayoutResId: Int,
        selectedTopicsHeaderTitle: Int?,
        selectedMagazineHeaderTitle: Int?,
        tileMode: Boolean
    ) {
        this.topicRowLayoutResId = topicRowLayoutResId
        this.topicPickerList = TopicPickerList(
            cloudAdapter, maxTopicRowWidth, topicRowLayoutResId,
            topicTagViewLayoutResId,
            selectedTopicsHeaderTitle?.let { context.getString(it) },
            selectedMagazineHeaderTitle?.let { context.getString(it) }
        )

        this.tileMode = tileMode
        val minTileWidth = context.resources.getDimensionPixelSize(DimenRes.topic_picker_tile_min_width)
        // Three columns need room for three minimum-width tiles; with a 120px minimum, maxWidth
        // 300 gives 2 columns (300 < 360) and 400 gives 3.
        val columns = if (maxWidth < minTileWidth * 3) 2 else 3
        val layoutManager: LinearLayoutManager = if (tileMode) {
            GridLayoutManager(context, columns).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Magazine tiles take a single span, every other row spans the full width.
                    override fun getSpanSize(position: Int): Int {
                        // Reads the RecyclerView's current adapter on each lookup; type 2 rows are
                        // magazine tiles, so only they share a row.
                        val type = adapter?.getItemViewType(position)
                        return if (type == 2) 1 else columns
                    }
                }
            }
        } else {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        this.layoutManager = layoutManager
        adapter = cloudAdapter
    }

    fun updateTopics(topics: List<TopicInfo>, magazines: List<TopicInfo>): Unit? =
        topicPickerList?.let {
            val filteredTopics = mutableListOf<TopicInfo>()
            // Topics whose title is null or blank are dropped; magazines are passed through
            // unfiltered.
            for (topic in topics) {
                if (!topic.title.isNullOrBlank()) {
                    filteredTopics.add(topic)
                }
            }
            it.setTopics(filteredTopics, magazines)
        }

    fun applyTopicPickerGroup(topicPickerGroup: TopicAndMagazineGroup): Unit? =
        topicPickerList?.setTopicGroup(topicPickerGroup)

    fun refreshAdapter(): Unit? = adapter?.notifyDataSetChanged()

    fun clearTopicPicker() {
        topicPickerList?.clear()
        // Each call that replaces the shown content also returns the scroll to the first row.
        scrollToPosition(0)
    }

    fun updateSearchResults(searchResults: List<TopicInfo>, query: String?, subtitle: String?) {
        topicPickerList?.setSearchResults(searchResults, query, subtitle)
        scrollToPosition(0)
    }

    fun updateMagazines(magazines: List<TopicInfo>): Unit? = topicPickerList?.setMagazines(magazines)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The stored listener sees every event before normal dispatch; its return value is
        // ignored, so it can observe but not consume events.
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        // Keeps the listener for dispatchTouchEvent instead of passing it to the superclass.
        this.onTouchListener = onTouchListener
    }

    fun setTabDisplayMode(mode: TopicPickerList.TabDisplayMode) {
        // Only the two single-tab modes change the list; any other mode leaves it as is but still
        // scrolls to the top.
        when (mode) {
            TopicPickerList.TabDisplayMode.FOLLOWING_ONLY -> topicPickerList?.showFollowingOnly()
            TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY -> topicPickerList?.showMoreToFollowOnly()
            else -> Unit
        }
        scrollToPosition(0)
    }

    inner class CloudAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A single listener shared by every topic tag view; the clicked view carries its TopicInfo
         * in its tag, set in bindTopicRow.
         */
        private val onClickListener = View.OnClickListener { v ->
            onTopicClicked(this@TopicPickerCloud, v)
        }

        /**
         * Receives the tile's checkbox rather than the tile, so the new selection state is shown
         * through checkbox visibility.
         */
        private val onTileClickListener: (View, TopicInfo) -> Unit = { checkbox, topicInfo ->
            topicPickerList?.let { list ->
                topicInfo.isSelected = list.toggleSelection(topicInfo) == true
                // The listener receives the whole selected map together with the changed topic and
                // whether it is now selected.
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(list.selectedTopics,topicInfo,topicInfo.isSelected)
                val selectedVisibility = if (topicInfo.isSelected) View.VISIBLE else View.GONE
                checkbox.visibility = selectedVisibility
            }
        }

        private fun onTopicClicked(cloud: TopicPickerCloud, v: View) {
            cloud.topicPickerList?.let { list ->
                val topicInfo = v.tag as TopicInfo
                // Comparing with true turns a null toggle result into unselected; the stored flag
                // then drives both the listener call and the view's selected state.
                topicInfo.isSelected = list.toggleSelection(topicInfo) == true
                cloud.onSelectedTopicsChangedListener?.onSelectedTopicsChanged(list.selectedTopics,topicInfo,topicInfo.isSelected)
                v.isSelected = topicInfo.isSelected
            }
        }

        /**
         * Count and type fall back to 0 while no list exists.
         */
        override fun getItemCount(): Int {
            return topicPickerList?.rows?.size ?: 0
        }

        override fun getItemViewType(position: Int): Int {
            return topicPickerList?.rows?.get(position)?.type ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tp = this@TopicPickerCloud.topicPickerList
            // Nothing is bound if configure has not run.
            if (tp == null) return

            when (getItemViewType(position)) {
                // Each branch casts the row to the class matching its type; types other than 0, 1
                // and 3 are treated as magazine tiles, as in onCreateViewHolder.
                0 ->  (holder as TopicRowHolder).bindTopicRow(tp.rows?.get(position) as TopicPickerList.TopicRow)
                1 -> {
                    (holder as HeaderRowHolder).apply {
                        headerRowTextView.text = (tp.rows?.get(position) as TopicPickerList.HeaderRow).title
                        // Top padding has four variants: tile mode or list mode, each with a
                        // separate value for a header in the first position.
                        val dimenRes = when {
                            tileMode && position == 0 -> DimenRes.topic_picker_header_padding_top_tile_first
                            tileMode -> DimenRes.topic_picker_header_padding_top_tile
                            position == 0 -> DimenRes.topic_picker_header_padding_top_first
                            else -> DimenRes.topic_picker_header_padding_top
                        }
                        setHeaderPadding(dimenRes)
                    }
                }
                3 -> (holder as MoreToggleHolder).bindMoreToggleRow(tp.rows?.get(position) as TopicPickerList.MoreToggleRow)

                else -> (holder as MagazineTileHolder).bindMagazineTile(tp.rows?.get(position) as TopicPickerList.MagazineTile)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                // Topic rows inflate the layout id given to configure; the other types use fixed
                // layouts.
                0 -> TopicRowHolder(
                    LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false),
                    onClickListener
                )
                1 -> HeaderRowHolder(LayoutInflater.from(parent.context).inflate(
                    LayoutRes.topic_picker_header_row, parent, false))

                3 -> MoreToggleHolder(LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.topic_picker_more_toggle_row, parent, false))

                else -> MagazineTileHolder(
                    LayoutInflater.from(parent.context).inflate(LayoutRes.topic_picker_magazine_tile, parent, false),
                    onTileClickListener
                )
            }
        }
    }

    /**
     * Holds exactly four TopicTagViews; a row with more than four topics shows only the first
     * four, and unused views are hidden.
     */
    inner class TopicRowHolder(
        itemView: View, onClickListener: View.OnClickListener
    ) : RecyclerView.ViewHolder(itemView) {
        private val topicTagViews: List<TopicTagView>

        init {
            topicTagViews = listOf(
                itemView.findViewById(IdRes.topic_1),
                itemView.findViewById(IdRes.topic_2),
                itemView.findViewById(IdRes.topic_3),
                itemView.findViewById(IdRes.topic_4)
            )
            topicTagViews.forEach {
                it.setOnClickListener(onClickListener)
                it.touchScalingEnabled = true
            }
        }

        fun bindTopicRow(topicRow: TopicPickerList.TopicRow) {
            val topics: List<TopicInfo> = topicRow.topics
            topicTagViews.forEachIndexed { index, topicTagView ->
                if (index < topics.size) {
                    val topic = topics[index]
                    // Recording happens on bind, so a topic bound again is added again and the set
                    // keeps one entry.
                    topic.remoteid?.let { shownTopicsSet.add(it) }
                    // onTopicClicked reads this tag back to find the topic.
                    topicTagView.tag = topic
                    topicTagView.setTopicText(topic.title)
                    topicTagView.isSelected = topic.isSelected
                    topicTagView.visibility = VISIBLE

                } else {
                    // GONE rather than INVISIBLE, so a short row takes no space for its missing
                    // tags.
                    topicTagView.visibility = GONE
                }

            }
        }

    }

    inner class MoreToggleHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val textView: TextView = itemView.findViewById(IdRes.more_toggle_text)
        fun bindMoreToggleRow(row: TopicPickerList.MoreToggleRow) {
            val context = itemView.context
            val chevronRes = if (row.isExpanded) DrawableRes.more_toggle_collapse else DrawableRes.more_toggle_expand

            with(textView) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    /* start = */ null,
                    /* top = */ null,
                    /* end = */ context.getDrawableCompat(chevronRes),
                    /* bottom = */ null
                )

                // Expanded rows always read show less; otherwise kind picks topic or magazine
                // wording and hasCount adds the count. A kind of topic with hasCount and count 12
                // passes "12" to show_more_topics_count, and any kind other than topic gets the
                // magazine wording.
                text = when {
                    row.isExpanded -> context.getString(StringRes.show_less)

                    row.kind == "topic" && row.hasCount -> context.getString(StringRes.show_more_topics_count, row.count.toString())

                    row.kind == "topic" -> context.getString(StringRes.show_more_topics)

                    row.kind == "magazine" && row.hasCount -> context.getString(StringRes.show_more_magazines_count, row.count.toString())

                    else -> context.getString(StringRes.show_more_magazines)
                }
            }

            // Replaced on each bind so it captures the current row; it passes row.items to the
            // expand method for the row's kind whether or not the row is expanded, and any kind
            // other than topic goes to expandMagazines.
            itemView.setOnClickListener {
                if (row.kind == "topic") {
                    topicPickerList?.expandTopics(row.items)
                } else {
                    topicPickerList?.expandMagazines(row.items)
                }
            }
        }
    }

    inner class HeaderRowHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: TextView = itemView.findViewById(IdRes.header_row_text)

        /**
         * Only the top padding changes, from the given dimension resource resolved with the
         * RecyclerView's resources; left, right and bottom stay as they were.
         */
        fun setHeaderPadding(paddingResId: Int) {
            headerRowTextView.setPadding(
                headerRowTextView.paddingLeft, resources.getDimensionPixelSize(paddingResId),
                headerRowTextView.paddingRight, headerRowTextView.paddingBottom
            )
        }
    }

    inner class MagazineTileHolder(
        itemView: View,
        private val onTileClickListener: (View, TopicInfo) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView = itemView.findViewById(IdRes.tile_thumbnail)

        private val title: TextView = itemView.findViewById(IdRes.tile_title)

        private val byLine: TextView = itemView.findViewById(IdRes.tile_by_line)

        private val checkbox: ImageView = itemView.findViewById(IdRes.tile_checkbox)

        private val followers: TextView = itemView.findViewById(IdRes.tile_followers)

        /**
         * The tapped view is ignored; the checkbox is what the adapter's listener updates.
         */
        private fun onTileClicked(topicInfo: TopicInfo, v: View?) {
            onTileClickListener(checkbox, topicInfo)
        }

        fun bindMagazineTile(topicTile: TopicPickerList.MagazineTile) {
            val topicInfo = topicTile.topicInfo
            // Rebound each time so the listener refers to this tile's current topic.
            itemView.setOnClickListener { v: View ->
                onTileClicked(
                    topicInfo,
                    v
                )
            }
            title.text = topicInfo.title
            // Without an author the by-line is set to an empty string rather than hidden.
            byLine.text = if (!topicInfo.author.isNullOrEmpty()) itemView.context.getString(StringRes.magazine_by_author, topicInfo.author) else ""
            // Passes null when followersFormatted is null or empty, otherwise the formatted
            // followers text.
            followers.setTextOrHide(if (topicInfo.followersFormatted.isNullOrEmpty()) null else itemView.context.getString(StringRes.followers_count, topicInfo.followersFormatted))
            // The image request uses the RecyclerView's context.
            ImageLoader.newRequestBuilder(context).fromImage(topicInfo.tileImage).into(thumbnail)
            // Checkbox visibility follows isSelected here on bind and again after each tap in
            // onTileClickListener.
            checkbox.visibility = if (topicInfo.isSelected) VISIBLE else GONE
        }

    }
}
