package flipboard.gui.board

import android.content.Context
import android.view.View
import flipboard.gui.MarginViewGroup
import flipboard.model.TopicInfo

/**
 * A stateful helper that splits topics into rows that fit the available width, with at most
 * maxTopicsPerRow topics per row. More topics can be added later; they are appended as new rows.
 */
internal class TopicRowBuilder(context: Context, private val maxTopicsPerRow: Int) {
    sealed class Item(val type: Int) {
        companion object {
            const val TYPE_TOPIC_ROW = 0
            const val TYPE_TOPIC_LOADING = 1
        }

        class TopicRow(maxTopicsPerRow: Int) : Item(TYPE_TOPIC_ROW) {
            val topics: MutableList<TopicInfo> = ArrayList(maxTopicsPerRow)
            var width = 0
        }

        class LoadingItem : Item(TYPE_TOPIC_LOADING)
    }

    enum class DisplayState {
        TOPICS_LIST,
        LOADING,
        HIDE_ALL
    }

    private val topicTagsLayout = TopicRowView(context, maxTopicsPerRow)
    /**
     * Measuring relies on the holder creating at least one tag view.
     */
    private val measureView = topicTagsLayout.getTopicTagViews()[0]
    var displayState = DisplayState.TOPICS_LIST

    private val loadingItems = listOf(Item.LoadingItem())
    private val topicItems = mutableListOf<Item>()

    private fun takeTopicRow(remainingTopics: MutableList<TopicInfo>): Item.TopicRow {
        val result = Item.TopicRow(maxTopicsPerRow)
        val addedTopics: MutableList<TopicInfo> = mutableListOf()
        for (topic in remainingTopics) {
            // Rows are capped by count as well as by width.
            if (result.topics.size >= maxTopicsPerRow) {
                // Only allow maxTopicsPerRow.
                break
            }

            measureView.setTopicText(topic.title)
            measureView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            val topicWidth = MarginViewGroup.getOuterWidth(measureView)
            // Without this check a topic too wide for any row would never be removed and addTopics
            // would loop forever.
            if (topicWidth > topicTagsLayout.totalAvailableWidthForTopicTagViews) {
                // The topic is wider than a whole row, so it can never fit; drop it.
                addedTopics.add(topic)
                continue
            }

            val newWidth = result.width + topicWidth
            // Breaking leaves this topic and later ones in the list, so it starts the next row.
            if (newWidth > topicTagsLayout.totalAvailableWidthForTopicTagViews) {
                // There is not enough space for this topic in the row, stop so it starts the next row.
                break
            }

            // The topic fits in the row, add it.
            addedTopics.add(topic)
            result.topics.add(topic)
            result.width = newWidth
        }

        // Remove all the handled topics from the list, this modifies the caller's list
        remainingTopics.removeAll(addedTopics)
        return result
    }

    val items: List<Item>
        get() = when (displayState) {
            DisplayState.HIDE_ALL -> emptyList()
            DisplayState.LOADING -> loadingItems
            else -> topicItems
        }

    /**
     * Every call consumes the whole copied list, since each row either takes or drops at least its
     * first topic; new rows are appended after existing ones.
     */
    fun addTopics(topics: List<TopicInfo>) {
        val remainingTopics = topics.toMutableList()
        while (remainingTopics.isNotEmpty()){
            topicItems.add(takeTopicRow(remainingTopics))
        }
    }
}
