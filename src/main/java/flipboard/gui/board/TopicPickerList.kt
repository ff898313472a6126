/*
 * Turns a topic picker's state into the flat list of rows its RecyclerView adapter shows. Every
 * setter stores its input and calls rebuild, which builds the rows from scratch and calls
 * notifyDataSetChanged. Search results, while set, replace all other content; otherwise the tab
 * mode chooses between the followed part and the recommended groups. Selection is kept by remoteid
 * across rebuilds and is written back onto each topic's isSelected as topic rows are laid out.
 */
package flipboard.gui.board

import android.content.res.Resources
import android.graphics.Paint
import android.util.TypedValue
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * The rows of a [TopicPickerCloud]: headers, rows of topic tags, magazine tiles and "show more"
 * toggles, built from the followed topics and magazines, the recommended groups, or search
 * results. It keeps the selection and tells the adapter when the rows change.
 */
class TopicPickerList(
    private val adapter: RecyclerView.Adapter<*>,
    private val maxTopicRowWidth: Int,
    private val topicRowLayoutResId: Int,
    private val topicTagViewLayoutResId: Int,
    private val selectedTopicsHeaderTitle: String?,
    private val selectedMagazineHeaderTitle: String?
) {
    /** Row types, as the cloud's adapter reads them: 0 topic row, 1 header, 2 magazine tile, 3 toggle. */
    sealed class Row(val type: Int)
    /**
     * One line of tags, holding as many as addTopicRows can fit.
     */
    class TopicRow(val topics: List<TopicInfo>) : Row(0)
    class HeaderRow(val title: String?) : Row(1)
    open class TopicItem(val topicInfo: TopicInfo, type: Int) : Row(type)
    class MagazineTile(topicInfo: TopicInfo) : TopicItem(topicInfo, 2)
    /**
     * items is the group's own list, which expandTopics and expandMagazines match by reference to
     * find the group to flip. count is how many topics or magazines the collapsed view leaves out.
     */
    class MoreToggleRow(val kind: String, val isExpanded: Boolean, val hasCount: Boolean, val count: Int, val items: List<TopicInfo>) : Row(3)

    /** Which tab of a board's sheet is shown: the followed topics, or the recommendations. */
    enum class TabDisplayMode { FOLLOWING_ONLY, MORE_TO_FOLLOW_ONLY }

    /**
     * Replaced by a new list on every rebuild and never edited in place; null only before the
     * first rebuild.
     */
    var rows: List<Row>? = null
        private set

    /** The rows by adapter position. */
    val items: List<Row>
        get() = rows ?: emptyList()

    /**
     * Keyed by remoteid, so a topic without one can never be selected. Insertion order is kept,
     * and selectedTopics exposes the map without copying it.
     */
    private val selected = LinkedHashMap<String, TopicInfo>()
    val selectedTopics: Map<String, TopicInfo>
        get() = selected

    private var initialTopics: List<TopicInfo> = emptyList()
    private var initialMagazines: List<TopicInfo> = emptyList()
    private val groups = mutableListOf<TopicAndMagazineGroup>()
    private var searchResults: List<TopicInfo>? = null
    private var searchTitle: String? = null
    private var searchSubtitle: String? = null
    /**
     * Null shows both the followed part and the groups; each mode hides one of them.
     */
    private var tabDisplayMode: TabDisplayMode? = null

    /**
     * Sizes use the system display metrics. At scaledDensity 3, the 12sp text is 36px; at density
     * 3, the 12dp side padding is 36px, so each tag measures its text width plus 72px.
     */
    private val tagPaint = Paint().apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TAG_TEXT_SIZE_SP, Resources.getSystem().displayMetrics)
    }
    private val tagPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAG_PADDING_DP, Resources.getSystem().displayMetrics)

    /** Selects or unselects a topic; returns whether it is selected now. */
    fun toggleSelection(topicInfo: TopicInfo): Boolean? {
        // A topic with no remoteid is ignored and gives null. A second toggle of the same id
        // removes it and returns false. No rebuild happens, so the rows and each topic's
        // isSelected keep their old values until the next rebuild.
        val id = topicInfo.remoteid ?: return null
        return if (selected.remove(id) != null) {
            false
        } else {
            selected[id] = topicInfo
            true
        }
    }

    /** The followed topics and magazines, shown selected under their headers. */
    fun setTopics(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        // Selections are only added here, never cleared, so topics selected earlier stay selected
        // after a new list arrives.
        initialTopics = topics
        initialMagazines = magazines
        (topics + magazines).filter { it.isSelected }.forEach { t -> t.remoteid?.let { selected[it] = t } }
        rebuild()
    }

    fun setMagazines(magazines: List<TopicInfo>) {
        initialMagazines = magazines
        // Works like setTopics for the magazines alone; the followed topics stay as they were.
        magazines.filter { it.isSelected }.forEach { t -> t.remoteid?.let { selected[it] = t } }
        rebuild()
    }

    /** Adds a group of recommended topics and magazines below the ones shown. */
    fun setTopicGroup(group: TopicAndMagazineGroup) {
        // Groups accumulate, so adding the same group twice shows it twice.
        groups.add(group)
        rebuild()
    }

    fun setSearchResults(results: List<TopicInfo>, query: String?, subtitle: String?) {
        // Takes priority over everything else in rebuild until reset or clear sets it back to
        // null.
        searchResults = results
        searchTitle = query
        searchSubtitle = subtitle
        rebuild()
    }

    /** Leaves search: the rows go back to the topics, magazines and groups. */
    fun reset() {
        searchResults = null
        searchTitle = null
        searchSubtitle = null
        rebuild()
    }

    /** Drops every topic, group and result. */
    fun clear() {
        initialTopics = emptyList()
        initialMagazines = emptyList()
        groups.clear()
        searchResults = null
        rebuild()
    }

    fun expandTopics(items: List<TopicInfo>) {
        // Matches by reference, so the list must be the one carried by the toggle row; a copy
        // matches no group, and only the rebuild happens. Each call flips the state, so the same
        // call also collapses an expanded group.
        groups.firstOrNull { it.topics === items }?.let { it.topicsExpanded = !it.topicsExpanded }
        rebuild()
    }

    fun expandMagazines(items: List<TopicInfo>) {
        groups.firstOrNull { it.magazines === items }?.let { it.magazinesExpanded = !it.magazinesExpanded }
        rebuild()
    }

    fun showFollowingOnly() {
        tabDisplayMode = TabDisplayMode.FOLLOWING_ONLY
        rebuild()
    }

    fun showMoreToFollowOnly() {
        tabDisplayMode = TabDisplayMode.MORE_TO_FOLLOW_ONLY
        rebuild()
    }

    private fun rebuild() {
        val result = mutableListOf<Row>()
        val results = searchResults
        if (results != null) {
            // partition keeps the order within each half. Magazines show as tiles under the
            // subtitle, and everything else shows as tag rows under the query.
            val (magazines, topics) = results.partition { it.isMagazine() }
            if (topics.isNotEmpty()) {
                result.add(HeaderRow(searchTitle))
                addTopicRows(result, topics)
            }
            if (magazines.isNotEmpty()) {
                result.add(HeaderRow(searchSubtitle))
                magazines.forEach { result.add(MagazineTile(it)) }
            }
        } else {
            // Neither check excludes the other, so with no mode set both blocks run.
            if (tabDisplayMode != TabDisplayMode.MORE_TO_FOLLOW_ONLY) {
                if (initialTopics.isNotEmpty()) {
                    result.add(HeaderRow(selectedTopicsHeaderTitle))
                    addTopicRows(result, initialTopics)
                }
                if (initialMagazines.isNotEmpty()) {
                    result.add(HeaderRow(selectedMagazineHeaderTitle))
                    initialMagazines.forEach { result.add(MagazineTile(it)) }
                }
            }
            if (tabDisplayMode != TabDisplayMode.FOLLOWING_ONLY) {
                groups.forEach { addGroup(result, it) }
            }
        }
        rows = result
        // The whole list is redrawn on every change, so any adapter position held from before may
        // now point at a different row.
        adapter.notifyDataSetChanged()
    }

    private fun addGroup(result: MutableList<Row>, group: TopicAndMagazineGroup) {
        if (group.topics.isNotEmpty()) {
            result.add(HeaderRow(group.topicGroupTitle))
            val topicRows = mutableListOf<Row>()
            addTopicRows(topicRows, group.topics)
            // Worked example: a group whose tags make 5 rows of 4, 4, 4, 3 and 2 shows the first 3
            // rows while collapsed, plus a toggle counting 3 + 2 = 5 hidden topics. Expanded, it
            // shows all 5 rows and the same toggle with isExpanded true. A group with 3 rows or
            // fewer gets no toggle.
            if (topicRows.size > COLLAPSED_TOPIC_ROWS) {
                val shown = if (group.topicsExpanded) topicRows else topicRows.take(COLLAPSED_TOPIC_ROWS)
                result.addAll(shown)
                // The cast holds because addTopicRows only adds TopicRow entries. Rows past the
                // third are never empty, so hidden is always above 0 here.
                val hidden = topicRows.drop(COLLAPSED_TOPIC_ROWS).sumOf { (it as TopicRow).topics.size }
                result.add(MoreToggleRow("topic", group.topicsExpanded, hidden > 0, hidden, group.topics))
            } else {
                result.addAll(topicRows)
            }
        }
        if (group.magazines.isNotEmpty()) {
            result.add(HeaderRow(group.magazineGroupTitle))
            // Eight magazines, collapsed, show six tiles and a toggle counting 2; six or fewer get
            // no toggle.
            val shown = if (group.magazinesExpanded) group.magazines else group.magazines.take(COLLAPSED_MAGAZINES)
            shown.forEach { result.add(MagazineTile(it)) }
            if (group.magazines.size > COLLAPSED_MAGAZINES) {
                val hidden = group.magazines.size - COLLAPSED_MAGAZINES
                result.add(MoreToggleRow("magazine", group.magazinesExpanded, true, hidden, group.magazines))
            }
        }
    }

    /** Splits topics into rows of at most [MAX_TOPICS_PER_ROW] tags that fit [maxTopicRowWidth]. */
    private fun addTopicRows(result: MutableList<Row>, topics: List<TopicInfo>) {
        var row = mutableListOf<TopicInfo>()
        var width = 0f
        for (topic in topics) {
            // Writes the selection back onto the shared TopicInfo objects, so the row views can
            // read isSelected directly.
            topic.isSelected = topic.remoteid != null && selected.containsKey(topic.remoteid)
            val topicWidth = tagPaint.measureText(topic.title ?: "") + tagPadding * 2
            // A topic starts a new row when the current row already holds 4 tags or would
            // overflow. With maxTopicRowWidth 300 and widths 120, 100 and 90, the third tag brings
            // the width to 310 and moves down. The row.isNotEmpty check lets a single tag wider
            // than the limit take a row of its own instead of producing an empty row.
            if (row.isNotEmpty() && (row.size >= MAX_TOPICS_PER_ROW || width + topicWidth > maxTopicRowWidth)) {
                result.add(TopicRow(row))
                row = mutableListOf()
                width = 0f
            }
            row.add(topic)
            width += topicWidth
        }
        if (row.isNotEmpty()) result.add(TopicRow(row))
    }

    /**
     * Any other feedType, including null, counts as a topic.
     */
    private fun TopicInfo.isMagazine() = feedType == "magazine"

    private companion object {
        const val MAX_TOPICS_PER_ROW = 4
        const val COLLAPSED_TOPIC_ROWS = 3
        const val COLLAPSED_MAGAZINES = 6
        const val TAG_TEXT_SIZE_SP = 12f
        const val TAG_PADDING_DP = 12f
    }
}
