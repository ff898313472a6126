/*
 * Adapts a list of similar stories into a RecyclerView with one header row at position 0, followed
 * by one story row per item. Story rows show the stripped title and a publisher name, and a tap
 * opens the story and records a click.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.R
import app.feed.getActivity
import tracking.UsageTracker
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section

class SimilarItemsAdapter(private val context: Context,
                          private val section: Section,
                          private val items: List<FeedItem>)
    : RecyclerView.Adapter<ViewHolder>() {
    /**
     * One extra row for the header; an empty list still shows the header alone.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // 0: header, 1: story
        return if (position == 0) 0 else 1
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        // Maps adapter position to list index, e.g. adapter position 3 binds items[2]; the header
        // holder binds nothing.
        val position = pos - 1 // denote header at position 0

        if (holder is StoryViewHolder) {
            val storyItem = items[position]
            holder.storyTitle.text = storyItem.getStrippedTitle()

            val sectionLink = storyItem.getAuthorSectionLink()
            // An author section title containing "cdn.example" is discarded, so the publisher
            // falls back to the item's host name, as it does when there is no title.
            val sectionTitle = sectionLink?.title?.let {
                if (it.contains("cdn.example")) {
                    null
                } else it
            }
            val publisher = sectionTitle ?: FeedItemUtils.getHostName(storyItem)
            holder.storyPublisher.text = publisher

            holder.similarStoryView.setOnClickListener {
                toValidItem(storyItem)?.let { item ->
                    val fragmentActivity = holder.similarStoryView.getActivity()
                    openItem(item, section, 0, position + 1,
                            fragmentActivity,
                            false, holder.similarStoryView, "story_roundup")
                }
                // The click is tracked with the adapter position even when toValidItem yields null
                // and nothing opens.
                UsageTracker.trackItemClick(section, storyItem, pos)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // View type 0 from getItemViewType gets the header layout; any other type gets a story
        // row.
        if (viewType == 0) {
            return HeaderViewHolder(parent)
        }
        return StoryViewHolder(parent)
    }

    class HeaderViewHolder(parent: ViewGroup)
        : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_similar_header, parent, false))

    class StoryViewHolder(parent: ViewGroup)
        : ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_similar_story, parent, false)) {
        val storyTitle: TextView by bindView(R.id.story_title)
        val storyPublisher: TextView by bindView(R.id.story_publisher)
        val similarStoryView: View by bindView(R.id.similar_story)
    }
}
