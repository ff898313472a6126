/*
 * Wraps a TopicTagView and exposes it so adapters can set its text and selection.
 */
package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

class TopicViewHolder(val topicTagView: TopicTagView) : RecyclerView.ViewHolder(topicTagView)
