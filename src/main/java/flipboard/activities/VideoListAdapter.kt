/*
 * Feeds a RecyclerView with the current video's info, a header, and the video list or a
 * placeholder. Rows are kept as ListItem entries whose enum type selects the view holder. Binding
 * near the end of the list asks the action handler to subscribe, so more content can be requested.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed.item.ContentItem
import app.feed.item.VideoItemRef
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import app.feed.SectionActions

internal class VideoListAdapter(private val actionHandler: SectionActions, private val onClickVideo: (ContentItem<FeedItem>) -> Unit) : RecyclerView.Adapter<FeedItemViewHolder>() {

    private val listItems = mutableListOf<ListItem>()

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun getItemViewType(position: Int): Int {
        // The enum ordinal serves as the view type, and onCreateViewHolder maps it back through
        // values().
        return listItems[position].viewType.ordinal
    }

    fun addItem(item: VideoItemRef<FeedItem>) {
        listItems.add(VideoListItem(item))
        // Appends one row with a range notification, unlike setItems, which rebuilds the whole
        // list.
        notifyItemInserted(listItems.lastIndex)
    }

    override fun onBindViewHolder(holder: FeedItemViewHolder, i: Int) {
        holder.bind(listItems[i])

        // close to the end of the list
        if (i + 5 >= listItems.size - 1) {
            // Fires on every bind in the last six positions; with 20 items, every bind from index
            // 14 on calls subscribe again.
            actionHandler.subscribe()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedItemViewHolder {
        return when (ViewType.values()[viewType]) {
            ViewType.CURRENT_VIDEO_INFO -> {
                VideoInfoViewHolder(parent, actionHandler)
            }
            ViewType.HEADER -> {
                FeedHeaderViewHolder(parent)
            }
            ViewType.VIDEO_ITEM -> {
                VideoItemViewHolder(parent, onClickVideo)
            }
            ViewType.NO_MORE_VIDEOS -> {
                VideoSectionViewHolder(parent)
            }
        }
    }

    /**
     * Rebuild order: an info row, added only if the item converts to a video item, then the
     * header, then the videos, or a no-more row when the list is empty.
     */
    fun setItems(item: FeedItem?, items: List<VideoItemRef<FeedItem>>, headerTitle: String) {

        listItems.clear()

        if (item != null) {
            val videoItem = item.toVideoItem(false)
            if (videoItem != null) {
                listItems.add(VideoInfoItem(videoItem))
            }
        }

        listItems.add(HeaderListItem(headerTitle))

        if (items.isEmpty()) {
            listItems.add(NoMoreVideosListItem())
        } else {
            for (videoItem in items) {
                listItems.add(VideoListItem(videoItem))
            }
        }
        // A full refresh, because every row may have changed.
        notifyDataSetChanged()
    }
}
