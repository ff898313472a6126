package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.TopicInfo
import app.R

/**
 * A ListAdapter of selectable topics. It can be used in a couple of ways:
 * <ul>
 *     <li>
 *         Where the user needs to pick x number of unique items. The following properties
 *         need to be updated:
 *         <ul>
 *             <li>
 *                 [SelectionListener]: Give a callback whenever selection is changed.
 *             </li>
 *             <li>
 *                 [maxSelectionCount]: Sets a limit the amount of maximum items someone is allowed to pick.
 *             </li>
 *             <li>
 *                 [limitReachedListener]: Callback. Anytime there is an attempt to select more items after limit
 *                 was reached, you will be notified in this callback. You need to handle manually how you would
 *                 like to inform the user.
 *             </li>
 *         </ul>
 *     </li>
 *     <li>
 *         Where the user selects a single topic. The following properties need to be updated:
 *          <ul>
 *             <li>
 *                 [autoSelectEnabled]: Set this `true`, so it automatically selects the very first topic.
 *             </li>
 *         </ul>
 *     </li>
 * </ul>
 */
class TopicSelectionAdapter(private val selectionChangedListener: SelectionListener?) :
    ListAdapter<TopicInfo, TopicViewHolder>(TopicInfoDiffCallback()) {

    /**
     * Guards the auto-select so it fires once per adapter, even when position 0 is rebound after
     * scrolling or a list update.
     */
    private var autoSelectDone: Boolean = false
    var autoSelectEnabled: Boolean = false

    /** Maximum number of topics that can be selected, or null for no limit. */
    var maxSelectionCount: Int? = null

    /** Callback for notifying when there is an attempt to select more than [maxSelectionCount]. */
    var limitReachedListener: ((topicName: String?) -> Unit)? = null

    /**
     * Membership relies on TopicInfo equality; the set keeps insertion order, so first() is the
     * earliest topic still selected.
     */
    val selectedChoices: MutableSet<TopicInfo> = mutableSetOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        val topicTagView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_topic_tag, parent, false) as TopicTagView

        return TopicViewHolder(topicTagView)
    }

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        val topicInfo = getItem(position)
        holder.topicTagView.setTopicText(topicInfo.title)
        // Selection state is re-applied on every bind because recycled views keep whatever state
        // their previous item had.
        holder.topicTagView.isSelected = selectedChoices.contains(topicInfo)
        holder.topicTagView.setOnClickListener { toggleSelection(holder, topicInfo) }

        // Selects the first topic on its first bind only; the listener is notified just as it
        // would be for a tap.
        if (autoSelectEnabled && !autoSelectDone && position == 0) {
            autoSelectDone = true
            toggleSelection(holder, topicInfo)
        }
    }

    private fun toggleSelection(holder: TopicViewHolder, item: TopicInfo) {
        // The limit check reads the view's state, not the set, so it only blocks adding;
        // deselecting works at the limit. With a limit of 3 and 3 chosen, a fourth tap is refused.
        if (maxSelectionCount != null
            && !holder.topicTagView.isSelected
            && selectedChoices.size + 1 > maxSelectionCount!!
        ) {
            // user is trying to select too many.. tell user.
            limitReachedListener?.invoke(selectedChoices.first().title)
        } else if (selectedChoices.contains(item)) {
            selectedChoices.remove(item)
            holder.topicTagView.isSelected = false
        } else {
            selectedChoices.add(item)
            holder.topicTagView.isSelected = true
        }

        // The listener is told even when the limit blocks the change, with the set unchanged.
        selectionChangedListener?.onSelectionChanged(selectedChoices)
    }

    interface SelectionListener {
        fun onSelectionChanged(selectedTopics: Set<TopicInfo>)
    }
}
